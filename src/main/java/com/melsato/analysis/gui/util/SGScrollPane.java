package com.melsato.analysis.gui.util;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * The scroll pane used by the analysis views and cell editors.
 */
public class SGScrollPane extends JScrollPane {

    public SGScrollPane(Component view) {
        super(view);
    }

    /**
     * The policies are JScrollPane's scrollbar constants, vertical first.
     */
    public SGScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        super(view, vsbPolicy, hsbPolicy);
    }
}
