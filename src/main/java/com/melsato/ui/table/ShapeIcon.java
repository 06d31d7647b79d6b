package com.melsato.ui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.Icon;

/**
 * Small square icon: a shape filled anti-aliased in a colour, or in the component's foreground.
 */
public final class ShapeIcon implements Icon {

    private final int size;
    private final Shape shape;
    private final Color color;

    /**
     * @param size width and height
     * @param shape what is filled, placed from (0, 0)
     * @param color the fill; null for the component's foreground
     */
    public ShapeIcon(int size, Shape shape, Color color) {
        this.size = size;
        this.shape = shape;
        this.color = color;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Works on a copy, so the hint, colour and translation do not leak into the caller's
        // Graphics. The copy is disposed in finally.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (color != null) {
                g2.setColor(color);
            } else {
                // Falls back to dark grey when there is no component or it has no foreground.
                g2.setColor(c != null && c.getForeground() != null ? c.getForeground() : Color.DARK_GRAY);
            }
            g2.translate(x, y);
            g2.fill(shape);
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
