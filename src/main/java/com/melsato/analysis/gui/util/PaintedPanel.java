package com.melsato.analysis.gui.util;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * An opaque panel without a layout manager that paints its own background. Subclasses place and
 * size their children themselves.
 */
public class PaintedPanel extends JPanel {

    public PaintedPanel(Color background) {
        // With a null layout manager, children keep the bounds that subclasses give them.
        super(null);
        setBackground(background);
        setOpaque(true);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // super.paintComponent is not called, so only the flat background is painted. A non-opaque
        // panel paints nothing.
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
