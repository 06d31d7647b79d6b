package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.ui.table.FlipOrientation;
import com.melsato.ui.table.FlipTableModelInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Table model for two-dimensional sample mapping, with an optional
 * row/column flip of the display.
 */
public class SampleMappingBothTableModelFlip
        extends AbstractTableModel
        implements SampleMapping2DTableModel, FlipTableModelInterface {

    private final Log log = LogFactory.getLog(this.getClass());
    /**
     * Typed value that clears a mapping.
     */
    public static final String REMOVE_MAPPING = "--remove--";

    static final int COL_UID1_NAME_INDEX = 0;

    /**
     * Headers indexed by the unflipped grid: rowInfo sizes the first dimension of uidSamples,
     * colInfo the second, whatever the orientation.
     */
    private List<MIDSequence> rowInfo = new ArrayList<MIDSequence>();
    private List<MIDSequence> colInfo = new ArrayList<MIDSequence>();

    /**
     * Always stored as [rowInfo index][colInfo index]; flipping changes only how view cells map
     * onto it, never the array shape.
     */
    private SampleWrapper[][] uidSamples;

    /**
     * keep a list of the
     * available samples.
     */
    private Set<Sample> sampleSet;

    /**
     * @return all row info
     */
    @Override
    public List<MIDSequence> getRowInfo() {
        return this.rowInfo;
    }

    /**
     * @return all col info
     */
    @Override
    public List<MIDSequence> getColInfo() {
        return this.colInfo;
    }

    /**
     *
     * @return sample wrapper grid
     */
    public SampleWrapper[][] getUidSamples() {
        return uidSamples;
    }

    /**
     *
     * @return number of data columns in table model
     */
    public int getDataColumnCount() {
        // Subtracts the header column, so a grid of 3 column headers gives 4 table columns and 3
        // data columns.
        return getColumnCount() - 1;
    }

    /**
     *
     * @param row row into model
     * @param col col into model
     * @return some object
     */
    public Object getDataValueAt(final int row, final int col) {
        // Shifts past the header column, so data column 0 is table column 1.
        return getValueAt(row, col + 1);
    }

    /**
     * Set a value by data column, skipping the header column.
     * @param value the new value
     * @param row row into model
     * @param col data col into model
     */
    public void setDataValueAt(final Object value, final int row, final int col) {
        setValueAt(value, row, col + 1);
    }

    private FlipOrientation orientation = FlipOrientation.RowColumn;

    /**
     * row/col swapping
     * @param orientation display orientation
     */
    public void setOrientation(final FlipOrientation orientation) {
        this.orientation = orientation;
        // Row and column counts swap on a flip, so listeners need a structure change, not just a
        // data change.
        fireTableStructureChanged();
    }

    /**
     * row/col swapping
     * @return display orientation
     */
    public FlipOrientation getOrientation() {
        return this.orientation;
    }

    public void setData(final Object data) {
        // Replaces the grid without firing any event and without checking its size against the
        // headers.
        this.uidSamples = (SampleWrapper[][]) data;
    }

    /**
     *
     * @param colHeaders column headers
     */
    public void setColHeaderData(final Object colHeaders) {
        this.colInfo = (List<MIDSequence>) colHeaders;
        // Reallocating discards every existing assignment; the grid is left empty, with all cells
        // null.
        allocateData();
        fireTableStructureChanged();
    }

    /**
     *
     * @param rowHeaders row headers
     */
    public void setRowHeaderData(final Object rowHeaders) {
        this.rowInfo = (List<MIDSequence>) rowHeaders;
        allocateData();
        // Like the column setter this fires a structure change, which also refreshes column
        // names and counts.
        fireTableStructureChanged();
    }

    /**
     * set the list of available samples
     * @param sSet the sample set
     */
    public void setSampleSet(final Set<Sample> sSet) {
        this.sampleSet = sSet;
    }

    /**
     * Return the column info object
     * @param col get column into ainfo list
     * @return the ui
     */
    @Override
    public MIDSequence getColInfo(final int col) {
        // In ColumnRow the visible columns come from rowInfo, so the lookup swaps lists.
        if (this.orientation == FlipOrientation.ColumnRow) {

            // Only the upper bound is checked; a negative index still throws from the list.
            if (col >= rowInfo.size()) {
                log.error("getColInfo error col:" + col);
                return null;
            }
            return rowInfo.get(col);
        }

        if (col >= colInfo.size()) {
            log.error("getColInfo error col:" + col);
            return null;
        }
        return colInfo.get(col);
    }

    /**
     * Return the row info object
     * @param row row into list
     * @return the row info
     */
    @Override
    public MIDSequence getRowInfo(final int row) {

        // In ColumnRow the visible rows come from colInfo.
        if (this.orientation == FlipOrientation.ColumnRow) {

            if (row >= colInfo.size()) {
                log.error("getRowInfo error col:" + row);
                return null;
            }
            return colInfo.get(row);
        }

        if (row >= rowInfo.size()) {
            log.error("getRowInfo error col:" + row);
            return null;
        }
        return rowInfo.get(row);
    }

    /**
     * allocate the underlying data matrix once the row/col
     * headers have been made available.
     */
    private void allocateData() {

        int rows = rowInfo.size();
        int cols = colInfo.size();

        // A new array of nulls; a zero-length header list gives a grid with no cells in that
        // dimension.
        this.uidSamples = new SampleWrapper[rows][cols];
    }

    @Override
    public Object getValueAt(final int row, final int col) {
        if (col == COL_UID1_NAME_INDEX) {
            // The header column shows the header of the visible row, which comes from colInfo when
            // flipped.
            return this.orientation == FlipOrientation.ColumnRow
                    ? colInfo.get(row) : rowInfo.get(row);
        }

        int dcol = col - 1;
        // Flipped, view row r and data column d read uidSamples[d][r], so view (2, 1) reads
        // uidSamples[0][2].
        return this.orientation == FlipOrientation.ColumnRow
                ? uidSamples[dcol][row] : uidSamples[row][dcol];
    }

    /**
     * Set the value requested at the given cell. Accepts a SampleWrapper,
     * null, or typed text naming a sample.
     *
     * @param value attempted to set a new value here, if done AND change
     * triggers change listeners
     * @param aRow the row at which the change will happen
     * @param aColumn the column at which the change will happen
     */
    @Override
    public void setValueAt(final Object value, final int aRow, final int aColumn) {
        if (aColumn == COL_UID1_NAME_INDEX) {
            return;
        }

        int col = aColumn - 1;
        int row = aRow;
        // Translate view coordinates to grid coordinates; flipped, view (row 2, column 1) writes
        // uidSamples[0][2].
        if (this.orientation == FlipOrientation.ColumnRow) {
            col = aRow;
            row = aColumn - 1;
        }

        if (uidSamples == null) {
            log.error("setValueAt  uidSamples null?");
            return;
        }

        if (value == null) {
            // Null clears the cell; the cast is allowed on null.
            uidSamples[row][col] = (SampleWrapper) value;
        } else if (!(value instanceof SampleWrapper)) {

            //to allow typed input
            String sampleName = value.toString().trim();
            // Blank or whitespace-only text clears the mapping rather than creating a sample with
            // an empty name.
            if (sampleName.length() == 0) {
                uidSamples[row][col] = null;
                fireTableDataChanged();
                return;
            }

            if (sampleName.equals(REMOVE_MAPPING)) {
                uidSamples[row][col] = null;
                fireTableDataChanged();
                return;
            }

            Sample foundSample = null;
            // Requires setSampleSet to have been called before any typed input; the first sample
            // whose name matches exactly wins.
            for (Sample sample : sampleSet) {
                if (sampleName.equals(sample.getName())) {
                    foundSample = sample;
                    break;
                }
            }
            if (null == foundSample) {
                //an unknown name is kept as a new sample name
                SampleWrapper sw = new SampleWrapper(sampleName);
                uidSamples[row][col] = sw;
            } else {
                SampleWrapper sw = new SampleWrapper(foundSample);
                uidSamples[row][col] = sw;
            }

        } else {
            uidSamples[row][col] = (SampleWrapper) value;
        }

        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        // Flipped, each visible row is a column header, so the count comes from colInfo.
        if (orientation == FlipOrientation.ColumnRow) {
            if (this.colInfo == null) {
                return 0;
            } else {
                return this.colInfo.size();
            }
        }

        if (this.rowInfo == null) {
            return 0;
        } else {
            return this.rowInfo.size();
        }
    }

    @Override
    public int getColumnCount() {
        //First column is MID, others are grid of uids
        if (orientation == FlipOrientation.ColumnRow) {
            if (this.rowInfo == null) {
                return 0;
            } else {
                // One extra column for the header column, so 3 row headers give 4 columns when
                // flipped.
                return this.rowInfo.size() + 1;
            }

        }

        if (this.colInfo == null) {
            return 0;
        } else {
            return this.colInfo.size() + 1;
        }
    }

    @Override
    public String getColumnName(final int col) {

        if (col == COL_UID1_NAME_INDEX) {
            // Names the header column by orientation; data column names come from the header list
            // shown across the top.
            return this.orientation == FlipOrientation.ColumnRow
                    ? "CH as RH" : "RH as RH";
        }

        int dcol = col - 1;
        return this.orientation == FlipOrientation.ColumnRow
                ? rowInfo.get(dcol).getName() : colInfo.get(dcol).getName();
    }

    @Override
    public boolean isCellEditable(int aRow, int aColumn) {
        // Only the header column is locked; any data cell may be edited here.
        if (aColumn == COL_UID1_NAME_INDEX) {
            return false;
        }
        return true;
    }
}
