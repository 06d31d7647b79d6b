package com.melsato.analysis.gui;

import com.melsato.MultiProgressModel;
import com.melsato.ui.ModalModeModel;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;

/**
 * Builds the objects the main window shares with all views: the progress model with its display,
 * and the modal mode that blocks the window while a long task runs.
 */
public interface CommonObjectFactory {
    /**
     * The shared progress and modal mode objects of the main window.
     */
    interface ProgressObjects {
        /**
         * The model tasks report their start, text, progress, end and cancellation through; the
         * progress component shows the latest of them.
         */
        MultiProgressModel getProgressModel();

        /**
         * @return the modal mode; it ends when its task finishes in {@link #getProgressModel()}
         */
        ModalModeModel getModalModeModel();

        /**
         * @return the display of the running tasks, for the status area
         */
        JComponent getProgressComponent();

        /**
         * @return the glass pane of the main window, blocking input while modal
         */
        Component getModalGlassPane();
    }

    /**
     * @param pane the content pane of the main window
     * @param exitButton a button that stays usable while the window is modal
     */
    ProgressObjects getProgressObjects(Container pane, JComponent exitButton);
}
