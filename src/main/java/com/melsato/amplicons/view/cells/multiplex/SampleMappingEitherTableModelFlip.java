package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.ui.table.FlipOrientation;

import java.util.HashMap;
import java.util.Map;

/**
 * This class adds restrictions onto cell editing in accordance with the rules
 * for sample mapping, taking the display orientation into account.
 *
 */
public class SampleMappingEitherTableModelFlip extends SampleMappingBothTableModelFlip implements SampleMapping2DTableModel {

    /**
     * Kind of mapping, based on header sizes and distinct assignments.
     */
    public static enum Case {

        /**
         * equal row and column counts, one distinct sample per row/column
         */
        Normal,

        /**
         * equal row and column counts, fewer distinct samples than columns
         */
        SlightlyDegenerate,

        /**
         * unequal row and column counts
         */
        Degenerate
    }

    /**
     * Normal when row and column counts are equal and every column has a
     * distinct sample, slightly degenerate when the counts are equal but the
     * distinct samples are fewer, degenerate when the counts differ.
     *
     * @return the case based on data at present
     */
    public Case checkCase() {
        // Header sizes come from the unflipped lists, so the case does not depend on orientation.
        if (getColInfo().size() == getRowInfo().size()) {

            int ass = countDistinctAssignments();
            if (getColInfo().size() == ass) {
                //case 1 normal
                return Case.Normal;
            } else {
                return Case.SlightlyDegenerate;
            }
        }
        return Case.Degenerate;
    }

    private int countDistinctAssignments() {
        int ass = 0;

        Map<String, SampleWrapper> smap = new HashMap<String, SampleWrapper>();
        for (int ri = 0; ri < getRowInfo().size(); ri++) {
            for (int ci = 0; ci < getColInfo().size(); ci++) {
                SampleWrapper swx = getUidSamples()[ri][ci];
                if (swx != null && smap.get(swx.getName()) == null) //not yet found
                {
                    smap.put(swx.getName(), swx);
                }
            }
        }
        ass = smap.size();
        return ass;
    }

    /**
     * Applies the editing rules of the current case.
     *
     * @param aRow the row to check
     * @param aColumn the column to check
     * @return true if cell is editable
     */
    @Override
    public boolean isCellEditable(final int aRow, final int aColumn) {

        switch (checkCase()) {
            case Normal:
                return isCellEditableNormal(aRow, aColumn);
            case SlightlyDegenerate:
                return isCellEditableSlightlyDegenerate(aRow, aColumn);
            default:
                return isCellEditableDegenerate(aRow, aColumn);
        }
    }

    private boolean isCellEditableNormal(final int aRow, final int aColumn) {
        //cannot edit first col
        if (aColumn == COL_UID1_NAME_INDEX) {
            return false;
        }

        int col = aColumn - 1;

        // Flipped, view (row r, data column c) is stored at uidSamples[c][r].
        if (getOrientation() == FlipOrientation.ColumnRow) {
            SampleWrapper sw = getUidSamples()[col][aRow];
            if (sw != null) {
                return true;
            }
        } else {
            SampleWrapper sw = getUidSamples()[aRow][col];
            if (sw != null) {
                return true;
            }
        }

        //NO Sample or UID is assigned to anywhere else
        //relevant col
        for (int ri = 0; ri < getRowInfo().size(); ri++) {
            if (getOrientation() == FlipOrientation.ColumnRow) {
                SampleWrapper swx = getUidSamples()[col][ri];
                if (swx != null) {
                    return false;
                }
            } else {
                SampleWrapper swx = getUidSamples()[ri][col];
                if (swx != null) {
                    return false;
                }
            }
        }

        //relevant row
        for (int ci = 0; ci < getColInfo().size(); ci++) {
            if (getOrientation() == FlipOrientation.ColumnRow) {
                SampleWrapper swx = getUidSamples()[ci][aRow];
                if (swx != null) {
                    return false;
                }
            } else {
                SampleWrapper swx = getUidSamples()[aRow][ci];
                if (swx != null) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isCellEditableSlightlyDegenerate(final int aRow, final int aColumn) {
        //same rules as the normal case
        return isCellEditableNormal(aRow, aColumn);
    }

    private boolean isCellEditableDegenerate(final int vRow, final int vColumn) {
        if (vColumn == COL_UID1_NAME_INDEX) {
            return false;
        }

        int dCol = vColumn - 1;
        int faRow = vRow;
        int faColumn = dCol;

        // Converts view coordinates to grid coordinates before every check; the scan below works
        // only in grid coordinates.
        if (getOrientation() == FlipOrientation.ColumnRow) {
            faColumn = vRow;
            faRow = dCol;
        }

        //a cell that already holds a sample can always be edited
        if (getUidSamples()[faRow][faColumn] != null) {
            return true;
        }

        int numCols = getColInfo().size();
        int numRows = getRowInfo().size();

        boolean rowsLargest = numRows >= numCols;
        boolean colsLargest = numCols >= numRows;
        // Equals max(numRows, numCols); for example, a 4x2 grid allows 2 + 2 = 4 assignments.
        int maxAssignments = Math.min(numRows, numCols) + Math.abs(numRows - numCols); //equal if a square grid
        int tableTotal = 0;

        SampleWrapper swCol = null;
        SampleWrapper swRow = null;

        for (int ri = 0; ri < numRows; ri++) {
            for (int cj = 0; cj < numCols; cj++) {
                SampleWrapper swCell = getUidSamples()[ri][cj];
                // faRow and faColumn are grid indices, so this limit follows the grid's rows and
                // columns rather than the view's.
                if (ri == faRow && swRow == null) {
                    swRow = swCell;
                    if (!colsLargest && swRow != null) {
                        return false;   //cannot edit - no way
                    }
                }
                if (cj == faColumn && swCol == null) {
                    swCol = swCell;
                    if (!rowsLargest && swCol != null) {
                        return false;  //cannot edit - no way
                    }
                }
                if (swCell != null) {
                    tableTotal++;
                }
                // Reached as soon as the limit is met; an empty cell cannot be added past it.
                if (tableTotal == maxAssignments) {
                    return false;
                }
            }
        }

        boolean isNotEditable = (tableTotal == maxAssignments)
                || (!colsLargest && swRow != null)
                || (!rowsLargest && swCol != null);

        return !isNotEditable;
    }

    private boolean isCellEditableDegenerateOrig(final int aRow, final int aColumn) {

        if (aColumn == COL_UID1_NAME_INDEX) {
            return false;
        }

        int col = aColumn - 1;

        SampleWrapper swCol = null;
        for (int ri = 0; ri < getRowInfo().size(); ri++) {
            swCol = getOrientation() == FlipOrientation.ColumnRow
                    ? getUidSamples()[col][ri]
                    : getUidSamples()[ri][col];
            if (swCol != null) {
                break;
            }
        }

        SampleWrapper swRow = null;
        for (int ci = 0; ci < getColInfo().size(); ci++) {
            swRow = getOrientation() == FlipOrientation.ColumnRow
                    ? getUidSamples()[ci][aRow]
                    : getUidSamples()[aRow][ci];
            if (swRow != null) {
                break;
            }
        }

        //neither the row nor the column has a sample yet
        if (swCol == null && swRow == null) {
            return true;
        }

        boolean rowsShorter = true;
        if (getRowInfo().size() > getColInfo().size()) {
            rowsShorter = false;
        }

        if (swCol == null) {
            if (!rowsShorter) {
                return false;
            } else {
                return true; //for example, another sample can be added
            }
        }

        if (swRow == null) {
            if (rowsShorter) {
                return false;
            } else {
                return true; //for example, another sample can be added
            }
        }

        if (swCol.getName().equals(swRow.getName())) {
            return true; //for example, another sample can be added
        }
        return false;
    }
}
