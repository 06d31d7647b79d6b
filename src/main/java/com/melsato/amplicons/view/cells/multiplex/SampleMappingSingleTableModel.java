package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.MuxDesign.MuxDesignEncoding;
import com.melsato.amplicons.project.Sample;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Table model that associates each MID of one primer with a sample.
 *
 */
public class SampleMappingSingleTableModel extends AbstractTableModel {

    /**
     * MID column
     */
    static final int COL_MID_NAME_INDEX = 0;

    /**
     * sample column
     */
    static final int COL_SAMPLE_INDEX = 1;
    private MuxDesignEncoding encoding = MuxDesignEncoding.PRIMER1;
    private List<MIDSequence> midRows = new ArrayList<MIDSequence>();
    private List<SampleWrapper> midSamples = new ArrayList<SampleWrapper>();
    /**
     * keep a list of the available samples.
     */
    private Set<Sample> sampleSet;

    /**
     * set the list of available samples
     *
     * @param sSet the sample list
     */
    public final void setSampleSet(final Set<Sample> sSet) {
        this.sampleSet = sSet;
    }

    /**
     * sets both, this provides an atomic change of the whole associated mux
     * design set.
     *
     * @param u mids
     * @param r samples
     */
    public final void setMidAndSamples(final List<MIDSequence> u, final List<SampleWrapper> r) {
        // The caller's lists are kept as given; both should have the same length, since rows are
        // counted from midRows and indexed into midSamples.
        this.midRows = u;
        this.midSamples = r;
        fireTableDataChanged();
    }

    public final List<MIDSequence> getMidList() {
        return this.midRows;
    }

    /**
     * Return the value requested.
     *
     * @param aRow row
     * @param aColumn col
     * @return the MID or the sample wrapper, possibly null
     */
    @Override
    public final Object getValueAt(final int aRow, final int aColumn) {
        if (aColumn == COL_MID_NAME_INDEX) {
            return midRows.get(aRow);
        } else {
            SampleWrapper sw = midSamples.get(aRow);
            // Both branches return the same value; null means no sample is mapped to this MID.
            if (sw == null) {
                return sw;
            } else {
                return sw;
            }
        }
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
    public final void setValueAt(final Object value, final int aRow, final int aColumn) {
        if (aColumn == COL_MID_NAME_INDEX) {
            return;
        }

        if (value == null) {
            midSamples.set(aRow, (SampleWrapper) value);
        } else if (!(value instanceof SampleWrapper)) {

            //to allow typed input
            String sampleName = value.toString().trim();
            // Blank text clears the mapping instead of creating a sample with an empty name.
            if (sampleName.length() == 0) {
                midSamples.set(aRow, null);
                fireTableDataChanged();
                return;
            }

            // Uses the grid model's remove marker, so typing it clears this row too.
            if (sampleName.equals(SampleMappingBothTableModelFlip.REMOVE_MAPPING)) {
                midSamples.set(aRow, null);
                fireTableDataChanged();
                return;
            }

            Sample foundSample = null;
            // Requires setSampleSet before any typed input; the first exact name match wins.
            for (Sample sample : sampleSet) {
                if (sampleName.equals(sample.getName())) {
                    foundSample = sample;
                    break;
                }
            }
            if (null == foundSample) {
                //an unknown name is kept as a new sample name
                SampleWrapper sw = new SampleWrapper(sampleName);
                midSamples.set(aRow, sw);
            } else {
                SampleWrapper sw = new SampleWrapper(foundSample);
                midSamples.set(aRow, sw);
            }

        } else {
            midSamples.set(aRow, (SampleWrapper) value);
        }

        fireTableDataChanged();
    }

    /**
     * One row per MID.
     *
     * {@inheritDoc}
     *
     */
    @Override
    public final int getRowCount() {
        return midRows.size();
    }

    /**
     * A MID column and a sample column.
     *
     * {@inheritDoc}
     *
     */
    @Override
    public final int getColumnCount() {
        return 2;
    }

    /**
     *
     * @param aColumn the location
     * @return the column header
     */
    @Override
    public final String getColumnName(final int aColumn) {

        if (aColumn == COL_MID_NAME_INDEX) {
            // Only the two primer encodings have a header; any other encoding throws when this
            // column's name is asked for.
            if (encoding == MuxDesignEncoding.PRIMER1) {
                return "Primer 1 MID";
            } else if (encoding == MuxDesignEncoding.PRIMER2) {
                return "Primer 2 MID";
            } else {
                throw new RuntimeException("Found unexpected encoding " + encoding);
            }
        }
        return "Sample";
    }

    /**
     * Only the sample column is editable.
     *
     * @param aRow location
     * @param aColumn location
     * @return true or false
     */
    @Override
    public final boolean isCellEditable(final int aRow, final int aColumn) {
        if (aColumn == COL_MID_NAME_INDEX) {
            return false;
        }
        return true;
    }

    /**
     *
     * @return the associated encoding
     */
    public final MuxDesignEncoding getEncoding() {
        return encoding;
    }

    /**
     *
     * @param encoding the associated encoding
     */
    public final void setEncoding(final MuxDesignEncoding encoding) {
        // Fires no event, so the header text changes only when the table next rebuilds its
        // headers.
        this.encoding = encoding;
    }
}
