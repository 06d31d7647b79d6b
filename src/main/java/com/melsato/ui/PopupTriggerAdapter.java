package com.melsato.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener that reports the platform's pop-up menu gesture, whether it comes with the
 * press (Linux, macOS) or the release (Windows) of the button.
 */
public abstract class PopupTriggerAdapter extends MouseAdapter {

    public PopupTriggerAdapter() {
    }

    @Override
    public void mousePressed(final MouseEvent e) {
        // Both press and release are checked because each platform flags the gesture on only one
        // of them.
        if (e.isPopupTrigger()) {
            popupTrigger(e);
        }
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
        if (e.isPopupTrigger()) {
            popupTrigger(e);
        }
    }

    /**
     * Shows the pop-up menu for the event.
     */
    protected abstract void popupTrigger(MouseEvent e);
}
