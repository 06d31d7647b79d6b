/*
 * Arranges the visible components of one toolbox container in a grid with a fixed number of
 * columns, filling row by row. Every cell takes the largest visible preferred width and height,
 * with a one-pixel gap between cells. The layout is bound to its container at construction, and
 * layoutContainer rejects any other. Minimum and preferred size are the same.
 */
package com.melsato.analysis.gui.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the small buttons of a toolbox in a fixed number of columns, filling each row before
 * the next. All cells take the size of the largest visible component.
 */
public class ToolboxLayout implements LayoutManager {
    private static final int GAP = 1;

    private final Container target;
    private final int columns;

    public ToolboxLayout(Container target, int columns) {
        this.target = target;
        // A column count below 1 becomes 1, so the divisions by columns below never divide by
        // zero.
        this.columns = Math.max(1, columns);
    }

    public void addLayoutComponent(String name, Component comp) {
        // no per-component state
    }

    public void removeLayoutComponent(Component comp) {
        // no per-component state
    }

    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Dimension cell = cellSize(parent);
            int n = visibleCount(parent);
            // With fewer visible components than columns, only as many columns as components are
            // counted: 4 columns and 3 components give a grid 3 cells wide. With none visible,
            // cols is 1 and rows is 0.
            int cols = Math.min(columns, Math.max(1, n));
            // Rounds up, so 5 components in 4 columns need 2 rows.
            int rows = (n + columns - 1) / columns;
            Insets in = parent.getInsets();
            return new Dimension(in.left + in.right + cols * cell.width + Math.max(0, cols - 1) * GAP,
                    in.top + in.bottom + rows * cell.height + Math.max(0, rows - 1) * GAP);
        }
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            checkTarget(parent);
            Dimension cell = cellSize(parent);
            Insets in = parent.getInsets();
            int i = 0;
            for (Component comp : parent.getComponents()) {
                if (!comp.isVisible()) {
                    continue;
                }
                // i counts only visible components, so a hidden one leaves no empty cell.
                int row = i / columns;
                int col = i % columns;
                comp.setBounds(in.left + col * (cell.width + GAP), in.top + row * (cell.height + GAP),
                        cell.width, cell.height);
                i++;
            }
        }
    }

    private void checkTarget(Container parent) {
        if (parent != target) {
            throw new IllegalArgumentException("ToolboxLayout cannot be shared");
        }
    }

    private static int visibleCount(Container parent) {
        int n = 0;
        for (Component comp : parent.getComponents()) {
            if (comp.isVisible()) {
                n++;
            }
        }
        return n;
    }

    private static Dimension cellSize(Container parent) {
        // Stays 0 by 0 when no component is visible.
        Dimension cell = new Dimension(0, 0);
        for (Component comp : parent.getComponents()) {
            if (comp.isVisible()) {
                Dimension d = comp.getPreferredSize();
                cell.width = Math.max(cell.width, d.width);
                cell.height = Math.max(cell.height, d.height);
            }
        }
        return cell;
    }
}
