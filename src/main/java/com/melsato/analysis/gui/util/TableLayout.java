package com.melsato.analysis.gui.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

/**
 * A grid layout. Each component is added with a {@link TableLayoutConstraint} giving its row, its
 * column and how many columns it spans. Every column is as wide as its widest component and every
 * row as tall as its tallest; a spanning component that needs more room widens the columns it
 * spans. Components get their preferred size (never more than their cell). With centering on, a
 * component is centred in its cell and the grid in the container; with it off, both sit at the
 * left/top. Pads are the gaps between cells, margins the border around the grid.
 */
public class TableLayout extends BaseLayout {
    private boolean centerX = true;
    private boolean centerY = true;
    private int padX = 4;
    private int padY = 2;
    private int marginX = 4;
    private int marginY = 4;

    private final Map<Component, TableLayoutConstraint> constraints =
            new HashMap<Component, TableLayoutConstraint>();

    public TableLayout() {
    }

    public TableLayout(boolean centerX, boolean centerY, int padX, int padY, int marginX, int marginY) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.padX = padX;
        this.padY = padY;
        this.marginX = marginX;
        this.marginY = marginY;
    }

    public void setCenter(boolean x, boolean y) {
        this.centerX = x;
        this.centerY = y;
    }

    /** Horizontal gap between columns. */
    public void setPadX(int padX) {
        this.padX = padX;
    }

    /** Vertical gap between rows. */
    public void setPadY(int padY) {
        this.padY = padY;
    }

    /** Gap left and right of the grid. */
    public void setMarginX(int marginX) {
        this.marginX = marginX;
    }

    public void addLayoutComponent(Component comp, Object constraint) {
        if (!(constraint instanceof TableLayoutConstraint)) {
            throw new IllegalArgumentException("TableLayout needs a TableLayoutConstraint, not " + constraint);
        }
        // The constraints map is changed under the same tree lock that layout holds while reading
        // it.
        synchronized (comp.getTreeLock()) {
            constraints.put(comp, (TableLayoutConstraint) constraint);
        }
    }

    public void addLayoutComponent(String name, Component comp) {
        // String constraints are always refused.
        throw new IllegalArgumentException("TableLayout needs a TableLayoutConstraint, not " + name);
    }

    public void removeLayoutComponent(Component comp) {
        synchronized (comp.getTreeLock()) {
            constraints.remove(comp);
        }
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            // The grid is always built from preferred sizes, whatever the container's size. A
            // small container clips the grid rather than shrinking its cells.
            Grid grid = new Grid(parent, true);
            Insets in = parent.getInsets();
            int availW = parent.getWidth() - in.left - in.right;
            int availH = parent.getHeight() - in.top - in.bottom;
            int x0 = in.left + marginX;
            int y0 = in.top + marginY;
            if (centerX) {
                // Half the leftover width goes before the grid, and the grid never shifts left
                // when it is too wide. For example, width 300, margins 4 and grid 200 give an
                // offset of 46.
                x0 += Math.max(0, (availW - 2 * marginX - grid.totalWidth()) / 2);
            }
            if (centerY) {
                y0 += Math.max(0, (availH - 2 * marginY - grid.totalHeight()) / 2);
            }

            // colX[c] is where column c starts. For example, widths 30 and 50 with padX 4 and x0 8
            // give 8 and 42.
            int[] colX = new int[grid.colW.length];
            int x = x0;
            for (int c = 0; c < colX.length; c++) {
                colX[c] = x;
                x += grid.colW[c] + padX;
            }
            int[] rowY = new int[grid.rowH.length];
            int y = y0;
            for (int r = 0; r < rowY.length; r++) {
                rowY[r] = y;
                y += grid.rowH[r] + padY;
            }

            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component comp = parent.getComponent(i);
                TableLayoutConstraint tc = constraints.get(comp);
                if (tc == null || !comp.isVisible()) {
                    continue;
                }
                // The cell width includes the pads between the spanned columns.
                int cellW = grid.spanWidth(tc.col, tc.span);
                int cellH = grid.rowH[tc.row];
                Dimension d = comp.getPreferredSize();
                int w = Math.min(d.width, cellW);
                int h = Math.min(d.height, cellH);
                int cx = colX[tc.col] + (centerX ? (cellW - w) / 2 : 0);
                int cy = rowY[tc.row] + (centerY ? (cellH - h) / 2 : 0);
                comp.setBounds(cx, cy, w, h);
            }
        }
    }

    @Override
    protected Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            Grid grid = new Grid(parent, preferred);
            Insets in = parent.getInsets();
            return new Dimension(in.left + in.right + 2 * marginX + grid.totalWidth(),
                    in.top + in.bottom + 2 * marginY + grid.totalHeight());
        }
    }

    /** Column widths and row heights of the visible components of a container. */
    private final class Grid {
        final int[] colW;
        final int[] rowH;

        Grid(Container parent, boolean preferred) {
            int nRows = 0;
            int nCols = 0;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component comp = parent.getComponent(i);
                TableLayoutConstraint tc = constraints.get(comp);
                if (tc != null && comp.isVisible()) {
                    // Only visible components that have a constraint decide the row and column
                    // counts.
                    nRows = Math.max(nRows, tc.row + 1);
                    nCols = Math.max(nCols, tc.col + tc.span);
                }
            }
            colW = new int[nCols];
            rowH = new int[nRows];

            // single-column components first, then widen the columns under spanning ones
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < parent.getComponentCount(); i++) {
                    Component comp = parent.getComponent(i);
                    TableLayoutConstraint tc = constraints.get(comp);
                    // Pass 0 takes single-column components and pass 1 the spanning ones. A
                    // spanning component then adds only what its columns still lack.
                    if (tc == null || !comp.isVisible() || (tc.span == 1) != (pass == 0)) {
                        continue;
                    }
                    Dimension d = preferred ? comp.getPreferredSize() : comp.getMinimumSize();
                    rowH[tc.row] = Math.max(rowH[tc.row], d.height);
                    // How much wider the component is than its columns plus the pads between them.
                    int missing = d.width - spanWidth(tc.col, tc.span);
                    for (int k = 0; k < tc.span && missing > 0; k++) {
                        // share the shortfall evenly, the remainder going to the first columns
                        int share = (missing + tc.span - 1 - k) / (tc.span - k);
                        colW[tc.col + k] += share;
                        missing -= share;
                    }
                }
            }
        }

        int spanWidth(int col, int span) {
            // A span of n columns has n - 1 pads. For example, columns 30 and 50 with padX 4 give
            // 84.
            int w = padX * (span - 1);
            for (int c = col; c < col + span; c++) {
                w += colW[c];
            }
            return w;
        }

        int totalWidth() {
            // An empty grid is 0 wide, not -padX.
            return colW.length == 0 ? 0 : spanWidth(0, colW.length);
        }

        int totalHeight() {
            // With no rows there is no pad, so the height is 0.
            int h = padY * Math.max(0, rowH.length - 1);
            for (int r = 0; r < rowH.length; r++) {
                h += rowH[r];
            }
            return h;
        }
    }
}
