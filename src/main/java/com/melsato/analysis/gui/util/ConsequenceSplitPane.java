package com.melsato.analysis.gui.util;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * A split pane whose second component shows the consequences of the first (for example a table
 * below its summary plot). The divider follows the mouse continuously.
 */
public class ConsequenceSplitPane extends JSplitPane {

    public ConsequenceSplitPane(int orientation, Component top, Component bottom) {
        // The true argument turns on continuous layout, so both components are redrawn while the
        // divider is dragged.
        super(orientation, true, top, bottom);
    }
}
