package com.melsato.analysis.gui.util;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel with an empty margin around its contents.
 */
public class MarginPanel extends JPanel {
    /** No margin at all. */
    public static final Insets NO_INSETS = new Insets(0, 0, 0, 0);

    public MarginPanel(Insets margin) {
        super(new BorderLayout());
        // A null margin means no margin, which leaves a plain BorderLayout panel.
        Insets m = margin == null ? NO_INSETS : margin;
        setBorder(BorderFactory.createEmptyBorder(m.top, m.left, m.bottom, m.right));
    }
}
