/*
 * Presents a mux's MID-to-sample mapping as an editable three-column Swing table and collects the
 * edited result. The constructor reads the project's sample set and the mux's triplets, merges
 * triplets that share a sample name, sorts them and wraps each one as a row. That row list is
 * shared by the table methods and the reporting methods at the end. Only the sample cell is
 * editable: typed names are matched against the preexisting samples, and a write past the last row
 * appends a whole wrapper instead. A row must be chosen with setSelectedRow before
 * removeCurrentlySelectedRow can remove it.
 */
package com.melsato.amplicons.mux.editor;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxMapTriplet;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.view.cells.multiplex.MuxMapTripletWrapper;
import com.melsato.amplicons.view.cells.multiplex.SampleWrapper;
import com.melsato.amplicons.view.cells.multiplex.SampleWrapperComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Table model for tables with format:
 * MID 1, MID 2, Sample name
 * 
 */
public class SampleMuxTableModel extends AbstractTableModel
{

    private final Log log = LogFactory.getLog(getClass());
    private static final int NUM_COLS = 3;
    private static final int MID_1_COL = 0;
    private static final int MID_2_COL = 1;
    public static final int SAMPLE_COL = 2;
    /**
     * Live row list that getRows returns as is, so a caller changing that list changes the table
     * without any change event being fired.
     */
    private final List<MuxMapTripletWrapper> muxMapRows;
    /**
     * Holds nothingSelected (-1) until setSelectedRow is called, and while it does,
     * removeCurrentlySelectedRow removes nothing and returns null.
     */
    private int muxMapRowSelected;
    private final int nothingSelected = -1;
    private final String muxName;
    /**
     * Samples already in the project, used both for the sorted picker list and to resolve typed
     * sample names to existing Sample objects.
     */
    private final Set<Sample> preexistingSamples;

    /**
     * Constructor
     * @param mux - A mux to pull data from. 
     */
    public SampleMuxTableModel(Mux mux)
    {
        preexistingSamples = mux.getAmpliconProject().getSamples();
        muxMapRows = getRows(mux);
        muxMapRowSelected = nothingSelected;
        muxName = mux.getName();
    }

    /**
     * Gets the mux name associated with this model as provided by the associated mux
     * @return - the mux name
     */
    public final String getMuxName()
    {
        return muxName;
    }
    
    /**
     * Gets a sorted List of the preexistingSamples passed during construction
     * @return - List of preexisting samples
     */
    public final List<SampleWrapper> getSortedPreExistingSamples()
    {
        // Each call builds new wrappers, so sorting or changing the returned list touches neither
        // the sample set nor the rows.
        ArrayList<SampleWrapper> list = new ArrayList<SampleWrapper>(preexistingSamples.size());
        for(Sample sample : preexistingSamples)
            list.add(new SampleWrapper(sample));
        Collections.sort(list, new SampleWrapperComparator());
        return list;
    }

    /**
     * Returns the underlying mux triplets used to populate this table
     * @return - the table rows
     */
    public final List<MuxMapTripletWrapper> getRows()
    {
        return muxMapRows;
    }

    ////////////
    // private methods
    ////////////
    /**
     * Creates the table rows from the mux's triplets, merged by sample name and sorted.
     * 
     * @param mux - the mux to read triplets from
     * @return - the wrapped triplets
     */
    private List<MuxMapTripletWrapper> getRows(Mux mux)
    {
        List<MuxMapTriplet> triplets = mux.getMuxMapTriplets();
        // Merging goes through a HashMap, whose value order is arbitrary, so the sort right after
        // it is what gives the rows their order.
        triplets = mergeTripletsOnSampleNames(triplets);
        Collections.sort(triplets);
        List<MuxMapTripletWrapper> wrappedTriplets = new ArrayList<MuxMapTripletWrapper>(triplets.size());
        for (MuxMapTriplet t:triplets)
            wrappedTriplets.add( new MuxMapTripletWrapper(t) );
           
        return wrappedTriplets;
    }

    /**
     * Merges triplets that share a sample name into a single triplet per sample,
     * so that legacy mux maps holding pairs per sample become triplets again.
     * @param triplets - the triplets to merge
     * @return - one triplet per sample name
     */
    private List<MuxMapTriplet> mergeTripletsOnSampleNames(List<MuxMapTriplet> triplets)
    {
        // Keyed by sample name, so any triplets whose samples carry the same name end up in one
        // row.
        Map<String, MuxMapTriplet> map = new HashMap<String, MuxMapTriplet>();
        int mergeCount = 0;
        for (MuxMapTriplet t : triplets)
        {
            MuxMapTriplet prior = map.get(t.getSample().getName());
            // The first triplet for a name is copied rather than stored, so filling in its missing
            // MID later alters the copy and not the mux's own triplet.
            if (null == prior)
                map.put(t.getSample().getName(), 
                            new MuxMapTriplet(t.getMID1Sequence(), t.getMID2Sequence(), t.getSample() ) );
            else
            {
                mergeTripletsIntoPrior(prior, t);
                mergeCount++;
            }
        }
        if( mergeCount > 0 )
        {
            // Every name is expected to absorb exactly one extra triplet: 6 triplets over 3 names
            // give 3 merges and 3 entries and pass, while 5 triplets over 3 names give 2 merges
            // against 3 entries and fail.
            boolean mergeCountGood = (mergeCount == map.size());
            if (!mergeCountGood)
            {
                String errMsg = "Not all MuxMapTriplets were mergeable.";
                log.error(errMsg);
                // The assert only throws when assertions are enabled; otherwise the error is only
                // logged and the partly merged triplets are still returned.
                assert false : errMsg;
            }
        }
        

        return new ArrayList<MuxMapTriplet>(map.values());
    }

    /**
     * Fills one missing MID of prior from t: MID1 from t when prior lacks MID1, otherwise MID2
     * from t, so prior (A, null) merged with t (null, B) becomes (A, B). A prior that already has
     * both MIDs is logged as an illegal merge and left unchanged.
     */
    private void mergeTripletsIntoPrior(MuxMapTriplet prior, MuxMapTriplet t)
    {
        boolean priorIncomplete = (null == prior.getMID1Sequence() || null == prior.getMID2Sequence() );
        assert prior.getSample().equals(t.getSample()) : "Unexpected sample difference between triplets.";
        
        if( !priorIncomplete )
        {
            String errMsg = "Illegal MuxMapTriplet merge attempted with these MuxMapTriplets: " 
                                + prior.toString() + " <--merge-- " + t.toString();
            log.error(errMsg);
            assert false : errMsg;
        }
        else
        {
            if( null == prior.getMID1Sequence() )
                prior.setMID1Sequence(t.getMID1Sequence());
            else
                prior.setMID2Sequence(t.getMID2Sequence());
        }
    }

    @Override
    public final int getRowCount()
    {
        return muxMapRows.size();
    }

    @Override
    public final int getColumnCount()
    {
        return NUM_COLS;
    }

    @Override
    public final String getColumnName(int col)
    {
        String name;
        switch (col)
        {
            case MID_1_COL: name="Primer 1 MID"; break;
            case MID_2_COL: name="Primer 2 MID"; break;
            case SAMPLE_COL: name="Sample"; break;
            default: name="unknown";
        }
        return name;
    }

    @Override
    public final boolean isCellEditable(int row, int col)
    {
        boolean isEditable = false;
        if (SAMPLE_COL == col)
            isEditable = true;

        return isEditable;
    }

    @Override
    public final Object getValueAt(int row, int col)
    {
        MuxMapTripletWrapper triplet = muxMapRows.get(row);
        String name="";
        // Null rows show as an empty string; the x1, x2 and xS markers
        // below show a missing MID or sample wrapper.
        if (null != triplet) 
        {
            if( MID_1_COL == col )
            {
                MIDSequence mid1Sequence = triplet.getMID1Sequence();
                if( null != mid1Sequence )
                    name = mid1Sequence.getName();
                else
                    name="x1";
            }
            else if( MID_2_COL == col )
            {
                MIDSequence mid2Sequence = triplet.getMID2Sequence();
                if( null != mid2Sequence )
                    name = mid2Sequence.getName();
                else
                    name="x2";
                    
            }
            else
            {
                SampleWrapper sampleWrapper = triplet.getSampleWrapper();
                if( null != sampleWrapper)
                    name = sampleWrapper.getName();
                else
                    name="xS";
            }
        }
        return name;
    }

    @Override
    public final void setValueAt(Object value, int row, int column)
    {
        //only the sample column is editable
        if( column != SAMPLE_COL )
            return;

        //case that nothing is here then add a new row
        if (row >= muxMapRows.size())
        {
            // Only a whole MuxMapTripletWrapper can extend the table; any other value appends
            // nothing, and its assert throws only when assertions are enabled.
            if (value instanceof MuxMapTripletWrapper)
            {
                muxMapRows.add((MuxMapTripletWrapper) value);
                fireTableDataChanged();
            }
            else
            {
                String msg = "bad table extension attempt: " + value.toString();
                assert false : msg;
            }
            return;
        }

        //case that we have to update existing sample name
        if (value == null)
            muxMapRows.get(row).setSampleWrapper(new SampleWrapper(""));
        else
        {
            // The trimmed text is matched exactly against the preexisting sample names, so " S1 "
            // resolves to the existing Sample named S1, while an unmatched name gets a wrapper
            // built from the text alone.
            String sampleName = value.toString().trim();
            MuxMapTripletWrapper tuple = muxMapRows.get(row);
            SampleWrapper sw = getfirstSampleWrapper(sampleName);
            tuple.setSampleWrapper(sw);
        }
        // Fired after either update path so the view repaints the changed sample cell.
        fireTableDataChanged();
    }

    /**
     * Linear scan over the sample set with a case-sensitive match; if several samples share a
     * name, the first one in the set's iteration order wins.
     */
    private SampleWrapper getfirstSampleWrapper(String sampleName)
    {
        Sample foundSample = null;
        for( Sample sample : preexistingSamples )
        {
            if( sampleName.equals( sample.getName() ) )
            {
                foundSample = sample;
                break; //we now know foundSample is not null and gave it the preexisting sample 
            }
        }
        SampleWrapper sampleWrapper;
        if( foundSample == null )
            sampleWrapper = new SampleWrapper(sampleName);
        else
            sampleWrapper = new SampleWrapper(foundSample);
        return sampleWrapper;
    }
    
    public final void setSelectedRow(int row)
    {
        muxMapRowSelected = row;
    }

    public final MuxMapTripletWrapper removeCurrentlySelectedRow()
    {
        MuxMapTripletWrapper triplet = null;
        // The stored index is used as is and is not reset after removal, so a second call removes
        // whichever row now sits at that position.
        if (nothingSelected != muxMapRowSelected)
        {
            triplet = muxMapRows.remove(muxMapRowSelected);
            fireTableDataChanged();
        }
        return triplet;
    }

    public final boolean hasPairWithoutSampleName()
    {
        for (MuxMapTripletWrapper triplet : muxMapRows)
        {
            // An empty name can come from setValueAt with a null value, which stores a wrapper
            // named with the empty string.
            String name = triplet.getSampleWrapper().getName();
            if (name.isEmpty())
                return true;
        }
        return false;
    }

    public final List<String> getSampleNameList()
    {
        List<String> sampleNameList = new ArrayList<String>();
        for (MuxMapTripletWrapper triplet : muxMapRows)
        {
            String name = triplet.getSampleWrapper().getName();
            // Rows with an empty sample name are skipped, while repeated names are kept as one
            // entry per row, in row order.
            if (!name.isEmpty())
                sampleNameList.add(name);
        }
        return sampleNameList;
    }

    /**
     * Maps each non-empty sample name to its MID names, appending MID1 then MID2 for every row: S1
     * on rows (A, B) and (C, D) gives [A, B, C, D] in row order.
     */
    public final Map<String, List<String>> getLegacyStyleMap()
    {
        HashMap<String, List<String>> map = new HashMap<String, List<String>>();
        
        for (MuxMapTripletWrapper triplet : getRows())
        {
            String sampleName = triplet.getSampleWrapper().getName();
            if (sampleName.isEmpty())
                continue;
            String mid1 = triplet.getMID1Sequence().getName();
            String mid2 = triplet.getMID2Sequence().getName();
            List<String> assocMids = map.get(sampleName);
            if (null == assocMids)
            {
                assocMids = new LinkedList<String>();
                map.put(sampleName, assocMids);
            }
            assocMids.add(mid1);
            assocMids.add(mid2);
        }

        return map;
    }

    /**
     * Returns one entry per row in row order, null where a row lacks that MID; an index other than
     * 1 or 2 logs an error once per row and returns an empty list.
     */
    public List<MIDSequence> getPrimerMIDs(int primerIndex)
    {
        List<MIDSequence> midList = new LinkedList<MIDSequence>();
        for(MuxMapTripletWrapper triplet : getRows())
        {
            switch( primerIndex )
            {
                case 1:
                    midList.add(triplet.getMID1Sequence());
                    break;
                case 2:
                    midList.add(triplet.getMID2Sequence());
                    break;
                default:
                    String msg = "Unknown Primer index: " + primerIndex + ". Expected either 1 or 2.";
                    log.error(msg);
                    assert false : msg;
            }
        }
        return midList;
    }

    /**
     * A row with a non-empty name counts as new when its wrapper carries no delegate Sample; rows
     * with empty names are skipped, and repeated new names appear once per row.
     */
    public Collection<String> getNewSamples()
    {
        Collection<String> newSamples = new LinkedList<String>();
        for( MuxMapTripletWrapper triplet : getRows() )
        {
            SampleWrapper wrapper = triplet.getSampleWrapper();
            if (!wrapper.getName().isEmpty() )
            {
                Sample delegate = wrapper.getDelegate();
                if( null == delegate )
                    newSamples.add(wrapper.getName());
            }
        }
        return newSamples;
    }
}
