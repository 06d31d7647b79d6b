package com.melsato.analysis.gui.util;

/**
 * The cell of a component in a {@link TableLayout}: its row, its first column and the number of
 * columns it spans.
 */
public class TableLayoutConstraint {
    public final int row;
    public final int col;
    public final int span;

    public TableLayoutConstraint(int row, int col) {
        this(row, col, 1);
    }

    public TableLayoutConstraint(int row, int col, int colSpan) {
        // Negative cells and spans below 1 are refused so that the grid arrays can be indexed
        // directly. There is no upper bound, since the grid grows to fit.
        if (row < 0 || col < 0 || colSpan < 1) {
            throw new IllegalArgumentException("Bad table cell: row " + row + ", column " + col
                    + ", span " + colSpan);
        }
        this.row = row;
        this.col = col;
        this.span = colSpan;
    }

    @Override
    public String toString() {
        return "TableLayoutConstraint[row " + row + ", col " + col + ", span " + span + "]";
    }
}
