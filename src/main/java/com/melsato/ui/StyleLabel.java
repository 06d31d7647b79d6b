/*
 * Shows read-only text like a label that wraps at word boundaries: not editable or focusable,
 * transparent and borderless, with the look and feel's label font and colour set when built and
 * after each updateUI.
 */
package com.melsato.ui;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only, word-wrapping text that looks like a label, for help sentences in forms.
 */
public class StyleLabel extends JTextArea {

    private static final long serialVersionUID = -3370893209152484760L;

    /**
     * @param text the text
     */
    public StyleLabel(final String text) {
        super(text);
        setEditable(false);
        setFocusable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder());
        applyLabelLook();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // super.updateUI resets the text-area font and colour, so the label look is applied again
        // after it.
        applyLabelLook();
    }

    private void applyLabelLook() {
        if (UIManager.getFont("Label.font") != null) {
            setFont(UIManager.getFont("Label.font"));
        }
        if (UIManager.getColor("Label.foreground") != null) {
            setForeground(UIManager.getColor("Label.foreground"));
        }
    }
}
