package com.melsato.amplicons.view.cells.multiplex;

import java.util.HashMap;
import java.util.Map;

/**
 * This class adds restrictions onto cell editing in accordance with the rules
 * for sample mapping.
 *
 */
public class SampleMappingEitherTableModel extends SampleMappingBothTableModelFlip implements SampleMapping2DTableModel {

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
    public final Case checkCase() {
        Case result = Case.Degenerate;
        // Counts compare the header lists, so this reads the unflipped grid shape.
        if (getColInfo().size() == getRowInfo().size()) {
            int ass = countDistinctAssignments();
            // Normal needs as many distinct sample names as columns; for example, 3x3 with 2
            // distinct names is SlightlyDegenerate.
            if (getColInfo().size() == ass) {
                //case 1 normal
                result = Case.Normal;
            } else {
                result = Case.SlightlyDegenerate;
            }
        }
        return result;
    }

    final int countDistinctAssignments() {
        int ass = 0;
        // Keyed by name, so wrappers of a found sample and a new name that read the same count
        // once.
        Map<String, SampleWrapper> smap = new HashMap<String, SampleWrapper>();
        for (int ri = 0; ri < getRowInfo().size(); ri++) {
            for (int ci = 0; ci < getColInfo().size(); ci++) {
                SampleWrapper swx = getUidSamples()[ri][ci];
                // Indexes the grid as [row][col] without regard to orientation, which matches the
                // stored layout.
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
    public final boolean isCellEditable(final int aRow, final int aColumn) {
        Case my = checkCase();
        if (my == Case.Normal) {
            return isCellEditableNormal(aRow, aColumn);
        } else if (my == Case.SlightlyDegenerate) {
            return isCellEditableSlightlyDegenerate(aRow, aColumn);
        } else {
            return isCellEditableDegenerate(aRow, aColumn);
        }
    }

    final boolean isCellEditableNormal(final int aRow, final int aColumn) {
        //cannot edit first col
        if (aColumn == COL_UID1_NAME_INDEX) {
            return false;
        }

        int col = aColumn - 1;

        // Editing a cell that already holds a sample is always allowed, so a mapping can be
        // changed or cleared.
        SampleWrapper sw = getUidSamples()[aRow][col];
        if (sw != null) {
            return true;
        }

        //NO Sample or UID is assigned to anywhere else
        //relevant col
        for (int ri = 0; ri < getRowInfo().size(); ri++) {
            SampleWrapper swx = getUidSamples()[ri][col];
            if (swx != null) {
                return false;
            }
        }

        //relevant row
        for (int ci = 1; ci < getColInfo().size() + 1; ci++) {
            SampleWrapper swx = getUidSamples()[aRow][ci - 1];
            if (swx != null) {
                return false;
            }
        }
        return true;
    }

    final boolean isCellEditableSlightlyDegenerate(final int aRow, final int aColumn) {
        //same rules as the normal case
        return isCellEditableNormal(aRow, aColumn);
    }

    final boolean isCellEditableDegenerateOrig(final int aRow, final int aColumn) {

        if (aColumn == COL_UID1_NAME_INDEX) {
            return false;
        }

        int col = aColumn - 1;

        SampleWrapper swCol = null;
        for (int ri = 0; ri < getRowInfo().size(); ri++) {
            swCol = getUidSamples()[ri][col];
            if (swCol != null) {
                break;
            }
        }

        SampleWrapper swRow = null;
        for (int ci = 1; ci < getColInfo().size() + 1; ci++) {
            swRow = getUidSamples()[aRow][ci - 1];
            if (swRow != null) {
                break;
            }
        }

        //neither the row nor the column has a sample yet
        if (swCol == null && swRow == null) {
            return true;
        }

        // When row and column counts are equal, rowsShorter stays true.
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

    final boolean isCellEditableDegenerate(final int aRow, final int aColumn) {

        if (aColumn == COL_UID1_NAME_INDEX) {
            return false;
        }

        int col = aColumn - 1;
        //a cell that already holds a sample can always be edited
        if (getUidSamples()[aRow][col] != null) {
            return true;
        }

        int numCols = getColInfo().size();
        int numRows = getRowInfo().size();

        // Both flags are true on a square grid, which turns off the per-row and per-column limits
        // below.
        boolean rowsLargest = numRows >= numCols;
        boolean colsLargest = numCols >= numRows;
        //equal if a square grid
        int maxAssignments = Math.min(numRows, numCols) + Math.abs(numRows - numCols);
        int tableTotal = 0;

        SampleWrapper swCol = null;
        SampleWrapper swRow = null;

        for (int ri = 0; ri < numRows; ri++) {
            for (int cj = 0; cj < numCols; cj++) {
                SampleWrapper swCell = getUidSamples()[ri][cj];
                // Records the first filled cell in the target row; when columns are fewer than
                // rows, any sample in that row blocks the edit.
                if (ri == aRow && swRow == null) {
                    swRow = swCell;
                    if (!colsLargest && swRow != null) {
                        return false;   //cannot edit - no way
                    }
                }
                if (cj == col && swCol == null) {
                    swCol = swCell;
                    if (!rowsLargest && swCol != null) {
                        return false;  //cannot edit - no way
                    }
                }
                if (swCell != null) {
                    tableTotal++;
                }
                // Stops as soon as the assignment limit is reached, so no further empty cell can
                // be filled.
                if (tableTotal == maxAssignments) {
                    return false;
                }
            }
        }

        // Only reached when the scan finds no block, so this rechecks the same conditions, which
        // come out false here.
        boolean isNotEditable = (tableTotal == maxAssignments)
                || (!colsLargest && swRow != null)
                || (!rowsLargest && swCol != null);

        return !isNotEditable;
    }
}
