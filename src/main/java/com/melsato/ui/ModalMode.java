package com.melsato.ui;

/**
 * How the user interface is blocked while a long task runs (see {@link ModalModeModel}).
 */
public enum ModalMode {
    /**
     * Input to the main window is blocked by its glass pane, which shows no veil of its own; the
     * progress display tells the user what is running.
     */
    MODAL_INVISIBLE
}
