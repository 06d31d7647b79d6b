package com.melsato.ui.table;

import javax.swing.JComponent;

/**
 * A component that shows a list of status messages.
 */
public interface StatusMessageComponentInterface {

    /** Replaces the messages shown; null shows none. */
    void setData(StatusMessageInterface[] messages);

    /** The component to add to a layout. */
    JComponent getComponent();
}
