package com.melsato.ui.table;

/**
 * How a {@link FlipTableModelInterface} lays its grid out: {@link #RowColumn} is the unflipped
 * orientation, {@link #ColumnRow} shows rows as columns and columns as rows.
 */
public enum FlipOrientation {
    RowColumn,
    ColumnRow;

    /** The other orientation. */
    public FlipOrientation flip() {
        // Flipping twice gives back the starting orientation.
        return this == RowColumn ? ColumnRow : RowColumn;
    }
}
