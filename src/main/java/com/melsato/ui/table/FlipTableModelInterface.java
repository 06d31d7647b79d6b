package com.melsato.ui.table;

import javax.swing.table.TableModel;

/**
 * Table model of a grid whose rows and columns can be swapped. Model column 0 holds the row
 * headers and the data starts at column 1; the model itself translates cells according to its
 * orientation and fires a structure change when the orientation changes.
 */
public interface FlipTableModelInterface extends TableModel {

    /**
     * The orientation the grid is shown in; getColInfo and the cell indices follow it.
     */
    FlipOrientation getOrientation();

    /** Swaps the grid when the orientation differs; fires a table structure change. */
    void setOrientation(FlipOrientation orientation);

    /** Number of data columns, i.e. {@code getColumnCount() - 1}. */
    int getDataColumnCount();

    /** Header object of the data column col (0-based, in the current orientation). */
    Object getColInfo(int col);
}
