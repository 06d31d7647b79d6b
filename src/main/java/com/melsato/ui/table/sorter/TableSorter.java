package com.melsato.ui.table.sorter;

import javax.swing.table.TableModel;

/**
 * Table model showing the rows of another model sorted by one of its columns. Row indices of this
 * model are view rows; column indices are those of the wrapped model, and negative (special)
 * columns are passed through to it for the row at hand.
 */
public interface TableSorter extends TableModel {

    /** Sorts ascending by the model column. */
    void sortByColumn(int column);

    /** Sorts by the model column in the given direction. */
    void sortByColumn(int column, boolean ascending);

    /** The model column sorted by, or -1 while unsorted. */
    int getSortColumn();

    /**
     * Direction of the current sort. It only matters while getSortColumn() is not -1.
     */
    boolean isAscending();
}
