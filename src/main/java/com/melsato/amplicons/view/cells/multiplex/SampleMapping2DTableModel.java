package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.MIDSequence;

import java.util.List;

/**
 * A table model mapping samples onto a grid of primer 1 MIDs (columns) and primer 2 MIDs (rows).
 */
public interface SampleMapping2DTableModel {

    /**
     * @return the primer 1 MIDs, the columns of the unflipped grid
     */
    List<MIDSequence> getColInfo();

    /**
     * @return the primer 2 MIDs, the rows of the unflipped grid
     */
    List<MIDSequence> getRowInfo();

    /**
     * @param col a displayed data column
     * @return the MID heading that column, or null when out of range
     */
    MIDSequence getColInfo(int col);

    /**
     * @param row a displayed row
     * @return the MID heading that row, or null when out of range
     */
    MIDSequence getRowInfo(int row);
}
