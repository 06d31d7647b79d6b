/*
 * Edits a table cell holding a MuxMappingRecord through a modal dialog. A double-click starts
 * editing and returns a borderless button; pressing it builds one of three mapping editors, picked
 * by the mux's design encoding, and loads its table model from the mux's current MID-to-sample
 * mappings. On OK, the matching etl method reads the model back and replaces the record's triplet
 * list with every MID or MID pair for which either the mux or the table holds a sample.
 * getTableCellEditorComponent must run before the button is pressed, because actionPerformed
 * relies on the table, column and record it stores. The three models and the orientation flags are
 * fields, so they are shared by every edit made with one editor instance.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.Closure;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxDesign.MuxDesignEncoding;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.Sample;
import com.melsato.analysis.gui.util.BasicDialog;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.table.FlipOrientation;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acts both as the cell editor and as the button's action listener, so the button click comes back
 * into actionPerformed on this same object.
 */
public class PopupMuxMappingSetEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    private final Log log = LogFactory.getLog(getClass());
    /**
     * Supplies the localized "OK" label for the dialog's OK button.
     */
    private static final Resources RESOURCES_COMMON = ResourceFactory.get(UIUtilities.class);

    //Text Strings
    protected static final String EDIT_LOWER = "edit";
    /**
     * EDIT_LOWER is the button's action command and is matched in actionPerformed;
     * EDIT_CAPITALIZED prefixes the dialog title.
     */
    protected static final String EDIT_CAPITALIZED = "Edit";


    private static final String ALT_MUX_EDITOR = "AltMuxEditor";
    /**
     * setTabEnable looks up the tab with this title.
     */
    private static final String ALT_MUX_EDITOR_TITLE = "Simple Editor";
    private static final String ADVANCED_EDITOR_TITLE = "Advanced Editor";

    //Components
    private final JButton button;
    /**
     * Each model serves one encoding family: single for PRIMER1/PRIMER2, both for BOTH, either for
     * EITHER; the model that a create method fills is the one its etl method later reads.
     */
    private final SampleMappingSingleTableModel smstm = new SampleMappingSingleTableModel();
    private final SampleMappingBothTableModelFlip smbtm = new SampleMappingBothTableModelFlip();
    private final SampleMappingEitherTableModelFlip smetm = new SampleMappingEitherTableModelFlip();
    
    
    //State Variables
    private JTable table;
    /**
     * Set by getTableCellEditorComponent; actionPerformed uses tableColumn to fetch the column
     * name for the dialog title.
     */
    private int tableRow;
    private int tableColumn;
    /**
     * The record under edit; the OK path replaces its triplet list, and getCellEditorValue returns
     * this same instance.
     */
    private MuxMappingRecord muxMappingRecord;
    /**
     * True when the model's orientation is RowColumn, meaning MID1 runs down the rows and MID2
     * across the columns; re-read both when an editor is built and when it is saved.
     */
    private boolean bothMid1Rows = true;
    private boolean eitherMid1Rows = true;
    /**
     * When true, OK for an EITHER mux goes to etlEitherAltMux instead of etlEither.
     */
    private boolean altMuxEditorSelected; //controller State
    
    /**
     * The button sends the "edit" command back to this listener; with no border painted it fills
     * the cell while editing.
     */
    public PopupMuxMappingSetEditor() {
        button = new JButton();
        button.setActionCommand(EDIT_LOWER);
        button.addActionListener(this);
        button.setBorderPainted(false);
    }

    /**
     * Writes the dialog's table back into the record, dispatching on the same encoding that
     * getEditorComponent used to choose the editor.
     */
    private class OKAction extends AbstractAction {

        OKAction(Object obj) {
            super(RESOURCES_COMMON.getString("OK"));
        }

        public void actionPerformed(ActionEvent ae) {
            Mux mux = muxMappingRecord.getMux();
            MuxDesignEncoding muxEncoding = mux.getMuxDesignEncoding();
            // PRIMER1 and PRIMER2 share the single-list path; any other encoding value throws.
            switch (muxEncoding) {
                case EITHER:
                    if (altMuxEditorSelected) {
                        etlEitherAltMux();
                    } else {
                        etlEither();
                    }
                    break;
                case BOTH:
                    etlBoth();
                    break;
                case PRIMER1:
                case PRIMER2:
                    etlSingle();
                    break;
                default:
                    throw new RuntimeException("Illegal value for muxEncoding " + muxEncoding);
            }
            
        }
    }
    
    /**
     * Each model row pairs one MID with a sample wrapper, or null. A row becomes a triplet when
     * the mux currently maps that MID or the table holds a sample, so cleared cells are recorded
     * with a null sample and rows empty on both sides are dropped. Example: row0 mux S1/table S1,
     * row1 mux null/table S2, row2 both null gives two triplets.
     */
    private void etlSingle() {
        Mux mux = muxMappingRecord.getMux();
        MuxDesignEncoding muxEncoding = mux.getMuxDesignEncoding();
        List<MuxMapTripletWrapper> mmtwl = new ArrayList<MuxMapTripletWrapper>();
        SampleWrapper tableSampleWrapper;
        int rows = smstm.getRowCount();
        for (int i=0; i < rows; i++) {
            tableSampleWrapper = (SampleWrapper) smstm.getValueAt(i, SampleMappingSingleTableModel.COL_SAMPLE_INDEX);
            MIDSequence uid = (MIDSequence) smstm.getValueAt(i,SampleMappingSingleTableModel.COL_MID_NAME_INDEX);
            Sample currentSample = mux.getMIDMapping(uid);
            if (currentSample != null || tableSampleWrapper != null) {
                // For PRIMER1 the MID goes in the first slot of the triplet; for PRIMER2 it goes
                // in the second.
                MuxMapTripletWrapper mmtw = (muxEncoding == MuxDesignEncoding.PRIMER1) ?
                    new MuxMapTripletWrapper(uid, null, tableSampleWrapper) :
                    new MuxMapTripletWrapper(null, uid, tableSampleWrapper);
                mmtwl.add(mmtw);
            }
        }
        log.debug("save mapping single size:" + mmtwl.size());
        // Replaces the record's list as a whole rather than merging into it.
        muxMappingRecord.setMuxMapTripletWrapperList(mmtwl);
    }
    
    /**
     * Walks every grid cell; each cell stands for one MID1/MID2 pair and is kept under the same
     * rule as etlSingle, using the mux's pair mapping as the current value.
     */
    private void etlBoth() {
        Mux mux = muxMappingRecord.getMux();
        List<MuxMapTripletWrapper> mmtwl = new ArrayList<MuxMapTripletWrapper>();
        SampleWrapper tableSampleWrapper;
        int ri, ci;
        int rows = smbtm.getRowCount();
        int cols = smbtm.getDataColumnCount();
        // Read again at save time so each row and column header is assigned to MID1 or MID2
        // according to the model's orientation now.
        bothMid1Rows = (smbtm.getOrientation() == FlipOrientation.RowColumn);
        for (ri=0; ri < rows; ri++) {
            for (ci=0; ci < cols; ci++) {
                MIDSequence uid1,uid2;
                tableSampleWrapper = (SampleWrapper)smbtm.getDataValueAt(ri, ci);
                // In RowColumn orientation rows are MID1 and columns are MID2; otherwise they
                // swap. Example: with the flipped orientation, cell (0,2) gives uid1 = column
                // header 2 and uid2 = row header 0.
                if (bothMid1Rows) {
                    uid2 = smbtm.getColInfo(ci);
                    uid1 = smbtm.getRowInfo(ri);
                    
                } else {
                    uid1 = smbtm.getColInfo(ci);
                    uid2 = smbtm.getRowInfo(ri);
                }
                Sample currentSample = mux.getMIDPairMapping(uid1,uid2);
                if (currentSample != null || tableSampleWrapper != null) {
                    MuxMapTripletWrapper mmtw = new MuxMapTripletWrapper(uid1, uid2, tableSampleWrapper);
                    
                    
                    mmtwl.add(mmtw);
                }
                
            }
        }
        log.debug("save mapping both size:" + mmtwl.size());
        muxMappingRecord.setMuxMapTripletWrapperList(mmtwl);
    }
    
    
    private void etlEitherAltMux() {
        //TODO save altMux from GUI back into Mux
        return;
    }
    
    /**
     * In EITHER encoding each MID maps to a sample by itself, so the grid is folded into one map
     * per primer, from MID to the first sample found for it. Example: a cell at MID1 a and MID2 x
     * holding S1 yields a→S1 in uid1Map and x→S1 in uid2Map.
     */
    private void etlEither()  {
        List<MuxMapTripletWrapper> mmtwl = new ArrayList<MuxMapTripletWrapper>();
        SampleWrapper tableSampleWrapper;
        MIDSequence uid1,uid2;
        Map<MIDSequence,SampleWrapper> uid1Map = new HashMap<MIDSequence,SampleWrapper>();
        Map<MIDSequence,SampleWrapper> uid2Map = new HashMap<MIDSequence,SampleWrapper>();
        Set<MIDSequence> uid1Seqs = new HashSet<MIDSequence>();
        Set<MIDSequence> uid2Seqs = new HashSet<MIDSequence>();
        int ri, ci;
        int rows = smetm.getRowCount();
        int cols = smetm.getDataColumnCount();
        eitherMid1Rows = (smetm.getOrientation() == FlipOrientation.RowColumn);
        
        for (ri=0; ri < rows; ri++) {
            for (ci=0; ci < cols; ci++) {
                tableSampleWrapper = (SampleWrapper)smetm.getDataValueAt(ri,ci);
                if (eitherMid1Rows) {
                    uid2 = smetm.getColInfo(ci);
                    uid1 = smetm.getRowInfo(ri);
                } else {
                    uid1 = smetm.getColInfo(ci);
                    uid2 = smetm.getRowInfo(ri);
                }
                // Every header MID goes into the sets, even for empty cells, so gatherChanges can
                // still see MIDs whose mapping was cleared.
                uid1Seqs.add(uid1);
                uid2Seqs.add(uid2);
                // Empty cells add nothing to the maps; uidMap.get then returns null for those MIDs
                // in gatherChanges.
                if (tableSampleWrapper != null) {
                    updateUIDMap(1, tableSampleWrapper, uid1Map, ri, ci, uid1);
                    updateUIDMap(2, tableSampleWrapper, uid2Map, ri, ci, uid2);
                }
            }
        }
        //we have a difficult situation in that one or more columns with 
        //data may represent one or more rows with no data, so we may need
        //to expand the data uids at this point . . . .
        Mux mux = muxMappingRecord.getMux();
        // MID1 triplets are appended first and MID2 triplets after them, all in the one list.
        gatherChanges(1,mmtwl,uid1Map,uid1Seqs,mux);
        gatherChanges(2,mmtwl,uid2Map,uid2Seqs,mux);

        log.debug("save mapping either size:" + mmtwl.size());
        muxMappingRecord.setMuxMapTripletWrapperList(mmtwl);
    }

    /**
     * For each MID seen in the grid, compares the table's sample with the mux's per-primer mapping
     * and emits a triplet with the other slot null. The only case it drops is both sides null, so
     * a mapping that has not changed is still emitted. Example: MID1 a with mux S1 and table S1
     * gives (a, null, S1).
     */
    private void gatherChanges(int primerMidIndex, List<MuxMapTripletWrapper> mmtwl, Map<MIDSequence, SampleWrapper> uidMap, Set<MIDSequence> uidSeqs, Mux mux) {
        validatePrimerMidIndex(primerMidIndex);
        for (MIDSequence uid : uidSeqs) {
            SampleWrapper tableSampleWrapper = uidMap.get(uid);
            //if not found, the tableSampleWrapper should end up null.

            //check if tableSampleWrapper differs from mux's mapping of that uid.
            //no change, don't record change.
            Sample currentSample = (1 == primerMidIndex) ? mux.getMID1Mapping(uid) : mux.getMID2Mapping(uid);
            
            if (currentSample == null && tableSampleWrapper == null) {
                continue;
            }
            MuxMapTripletWrapper mmtw = (1 == primerMidIndex) ? new MuxMapTripletWrapper(uid, null, tableSampleWrapper) : new MuxMapTripletWrapper(null, uid, tableSampleWrapper);
            mmtwl.add(mmtw);
        }
    }

    /**
     * Only 1 and 2 are accepted; any other value is logged and then thrown as a RuntimeException.
     */
    private void validatePrimerMidIndex(int primerMidIndex) {
        if (primerMidIndex != 1 && primerMidIndex != 2) {
            String errMsg = "PrimerMidIndex out of expected range: " + primerMidIndex;
            log.error(errMsg);
            throw new RuntimeException(errMsg);
        }
    }

    /**
     * The first sample seen for a MID is kept. A later cell whose sample name differs is only
     * logged and never replaces it, and wrappers with the same name count as agreeing. Example:
     * column x holding S1 at row 0 and S2 at row 1 keeps S1 and logs an error. ri and ci are used
     * only in the message.
     */
    private void updateUIDMap(int uidIndex, SampleWrapper tableSampleWrapper, Map<MIDSequence, SampleWrapper> uidMap, int ri, int ci, MIDSequence uid) {
        validatePrimerMidIndex(uidIndex);
        SampleWrapper sampleWrapper = uidMap.get(uid);
        if (sampleWrapper == null) {
            //newly encountered uid
            uidMap.put(uid, tableSampleWrapper);
        } else if (!sampleWrapper.getName().equals(tableSampleWrapper.getName())) {
            //conflicting samples for the same uid are only logged
            String msg = "Two disparate values for uid" + uidIndex + " " + uid.getName() + " at row=" + ri + ", col=" + ci + "old=" + sampleWrapper.getName() + " and new=" + tableSampleWrapper.getName();
            log.error(msg);
        }
    }
    
    /**
     * Requires muxMappingRecord to be set; fills the model for the mux's encoding and returns the
     * panel shown inside the dialog.
     */
    public JComponent getEditorComponent() {
        Mux mux = muxMappingRecord.getMux();
        MuxDesignEncoding muxEncoding = mux.getMuxDesignEncoding();
        switch (muxEncoding) {
            case EITHER:
                return createEitherEditor(mux);
            case BOTH:
                return createBothEditor(mux);
            case PRIMER1:
            case PRIMER2:
                return createSingleMIDEditor(mux);
            default:
                throw new RuntimeException("Illegal value for muxEncoding " + muxEncoding);
        }
    }

    /**
     * Sorts the MIDs with MIDSequenceComparator and builds a parallel list of wrappers, null where
     * a MID is unmapped, so model row i pairs the i-th sorted MID with its sample.
     */
    private JComponent createSingleMIDEditor(Mux mux) {
        MuxDesignEncoding muxEncoding = mux.getMuxDesignEncoding();
        Set<MIDSequence> uids;
        if (muxEncoding == MuxDesignEncoding.PRIMER1) {
            uids = mux.getMID1Sequences();
        } else if (muxEncoding == MuxDesignEncoding.PRIMER2) {
            uids = mux.getMID2Sequences();
        } else {
            throw new RuntimeException("called createSingleUIDEditor when muxEncoding=" + muxEncoding);
        }
        List<MIDSequence> sortedUIDList = new ArrayList<MIDSequence>();
        for (MIDSequence uid : uids) {
            sortedUIDList.add(uid);
        }
        Collections.sort(sortedUIDList, new MIDSequenceComparator());

        //now we know the ordering of the uid's

        List<SampleWrapper> sortedSampleWrappers = new ArrayList<SampleWrapper>();

        for (MIDSequence usw : sortedUIDList) {
            Sample sample = mux.getMIDMapping(usw);
            sortedSampleWrappers.add((sample == null) ? null : new SampleWrapper(sample));
        }
        smstm.setEncoding(muxEncoding);
        smstm.setMidAndSamples(sortedUIDList, sortedSampleWrappers);
        smstm.setSampleSet(mux.getAmpliconProject().getSamples());
        
        try {
            return new MappingSinglePanel(mux.getName(), smstm, mux.getAmpliconProject().getSamples()).get();

        } catch (Exception ex) {
            return  new JLabel(ex.toString());
        }
            
    }

    /**
     * Headers are always given as sorted MID1 for the rows and sorted MID2 for the columns; only
     * the data writes swap their indices when the orientation is not RowColumn, matching how
     * etlBoth reads the cells back.
     */
    private JComponent createBothEditor(Mux mux) {

        bothMid1Rows = (smbtm.getOrientation() == FlipOrientation.RowColumn);

        List<MIDSequence> sortedUID1List = new ArrayList<MIDSequence>();
        Set<MIDSequence> us1 = mux.getMID1Sequences();
        for (MIDSequence u : us1) {
            sortedUID1List.add(u);
        }
        Collections.sort(sortedUID1List, new MIDSequenceComparator());

        List<MIDSequence> sortedUID2List = new ArrayList<MIDSequence>();
        Set<MIDSequence> us2 = mux.getMID2Sequences();
        for (MIDSequence u : us2) {
            sortedUID2List.add(u);
        }
        Collections.sort(sortedUID2List, new MIDSequenceComparator());
        List<MIDSequence> rowInfo, colInfo;
        rowInfo = sortedUID1List;
        colInfo = sortedUID2List;
        smbtm.setRowHeaderData(rowInfo);
        smbtm.setColHeaderData(colInfo);

        for (int ri = 0; ri < rowInfo.size(); ri++) {
            MIDSequence uida = rowInfo.get(ri);
            for (int ci = 0; ci < colInfo.size(); ci++) {
                MIDSequence uidb = colInfo.get(ci);
                // Only mapped pairs are written; other cells keep whatever the model already
                // holds.
                Sample currentSample = mux.getMIDPairMapping(uida, uidb);
                if (currentSample != null) {
                    if (bothMid1Rows) {
                        smbtm.setDataValueAt(new SampleWrapper(currentSample), ri, ci);
                    } else {
                        smbtm.setDataValueAt(new SampleWrapper(currentSample), ci, ri);
                    }
                }
            }
        }
        smbtm.setSampleSet(mux.getAmpliconProject().getSamples());
        try {
            return new MappingBothPanelFlip(mux.getName(), smbtm, mux.getAmpliconProject().getSamples()).get();

        } catch (Exception ex) {
            return  new JLabel(ex.toString());
        }
    }

    /**
     * For each MID1 that has a sample, looks for a MID2 column mapped to the very same Sample
     * object and writes that sample into the first matching cell. A second pass then places
     * samples of unclaimed columns when there are more columns than rows.
     */
    private JComponent createEitherEditor(Mux mux) {
        eitherMid1Rows = (smetm.getOrientation() == FlipOrientation.RowColumn);
        List<MIDSequence> sortedUID1List = new ArrayList<MIDSequence>();
        Set<MIDSequence> us1 = mux.getMID1Sequences();
        for (MIDSequence u : us1) {
            sortedUID1List.add(u);
        }
        Collections.sort(sortedUID1List, new MIDSequenceComparator());

        List<MIDSequence> sortedUID2List = new ArrayList<MIDSequence>();
        Set<MIDSequence> us2 = mux.getMID2Sequences();
        for (MIDSequence u : us2) {
            sortedUID2List.add(u);
        }
        Collections.sort(sortedUID2List, new MIDSequenceComparator());
        List<MIDSequence> rowInfo, colInfo;
        rowInfo = sortedUID1List;
        colInfo = sortedUID2List;
        smetm.setRowHeaderData(rowInfo);
        smetm.setColHeaderData(colInfo);

        Collection<MIDSequence> usedUids = new HashSet<MIDSequence>();

        int numRows = rowInfo.size();
        int numCols = colInfo.size();
        int rowsWithContent = 0;
        for (int ri = 0; ri < numRows; ri++) {
            MIDSequence uida = rowInfo.get(ri);
            Sample sample1 = mux.getMID1Mapping(uida);
            if (sample1 == null) {
                continue;
            }

            boolean partnerColumnFound = false;
            for (int ci = 0; ci < numCols && !partnerColumnFound; ci++) {
                MIDSequence uidb = colInfo.get(ci);
                // Example: with 3 columns, after two rows claim two different columns,
                // rowsWithContent=2 and usedUids=2, so both used columns are skipped. A row with
                // no partner raises rowsWithContent above the used count, and from then on used
                // columns may match again.
                if ((usedUids.contains(uidb) && rowsWithContent <= usedUids.size() && rowsWithContent < numCols)) {
                    //skip an already used column unless more rows with content than used columns have been seen
                    continue;
                }
                Sample sample2 = mux.getMID2Mapping(uidb);
                // Compares object identity, not equals, so a partner column needs the same Sample
                // instance.
                if (sample1 == sample2) {
                    usedUids.add(uidb);
                    partnerColumnFound = true;
                    if (eitherMid1Rows) {
                        smetm.setDataValueAt(new SampleWrapper(sample1), ri, ci);
                        log.debug("R: Association column " + ci + " with row " + ri + " with sample " + sample1.getName());

                    } else {
                        smetm.setDataValueAt(new SampleWrapper(sample1), ci, ri);
                        log.debug("R: Association column Flip " + ci + " with row " + ri + " with sample " + sample1.getName());
                    }
                }
            }
            // Counts each row with a MID1 sample, whether or not a partner column was found.
            rowsWithContent++;
            if (!partnerColumnFound) {
                //TODO: need a way to put up the error borderline, or log an error in a debug console.
                log.error("Couldn't find partner uidb with matching sample to uida=" + uida.getName() + " sample=" + sample1.getName());
            }
        }
        //we have a particular mux where the sample was not found because an uidb from a partnermux
        //with a data cell is represented by a lack of row
        //information in our mux.
        if (numCols > numRows) {
            //find out what those uidb's were and populate them.
            for (int ci = 0; ci < numCols; ci++) {
                // Runs only when columns outnumber rows; columns already claimed in the first pass
                // and columns with no MID2 sample are passed over.
                MIDSequence uidb = colInfo.get(ci);
                if (usedUids.contains(uidb)) {
                    //skip if already used
                    continue;
                }
                //capture inserted uidb
                Sample sb = mux.getMID2Mapping(uidb);
                if (sb == null) {
                    continue;
                }
                boolean partnerRowFound = false;
                for (int ri = 0; ri < numRows && !partnerRowFound; ri++) {
                    MIDSequence uida = rowInfo.get(ri);
                    //find matching sample mapping to uidb.
                    Sample sa = mux.getMID1Mapping(uida);

                    // sb is non-null here, so rows with no MID1 mapping can never match; the first
                    // row holding the same instance wins.
                    if (sa == sb) {
                        partnerRowFound = true;
                        if (eitherMid1Rows) {
                            smetm.setDataValueAt(new SampleWrapper(sa), ri, ci);
                            log.debug("C: Association column " + ci + " with row " + ri + " with sample " + sa.getName());
                        } else {
                            smetm.setDataValueAt(new SampleWrapper(sa), ci, ri);
                            log.debug("C: Association column Flip " + ci + " with row " + ri + " with sample " + sa.getName());
                        }

                    }
                }
                if (!partnerRowFound) {
                    //TODO: need a way to put up the error borderline
                    log.error("Couldn't find partner uida with matching sample to uidb=" + uidb.getName() + " sample=" + sb.getName());
                }
            }
        }
        smetm.setSampleSet(mux.getAmpliconProject().getSamples());
        try {
            JComponent editor = new MappingEitherPanelFlip(mux.getName(), smetm, mux.getAmpliconProject().getSamples(),
                    new Closure<Boolean>() {
                        
                        @Override
                        public void execute(Boolean object) {
                        }
            }).get();
            return editor;

        } catch (Exception ex) {
            return  new JLabel(ex.toString());
        }

    }
    /**
     * Disables the tab titled ALT_MUX_EDITOR_TITLE when mux errors exist and enables it otherwise;
     * if there is no such tab, nothing happens.
     */
    private static void setTabEnable(JTabbedPane tp, Boolean muxErrorsExist) {
        int index = tp.indexOfTab(ALT_MUX_EDITOR_TITLE);
        if (index != -1) {
            tp.setEnabledAt(index, !muxErrorsExist);
        }
    }
    /**
     * Builds the editor and opens it in a modal dialog at the mouse position, then reads the
     * outcome right after showIt. OKAction has already rewritten the record's list before
     * fireEditingStopped makes the table fetch getCellEditorValue; otherwise editing is canceled.
     */
    public void actionPerformed(ActionEvent e) {
        if (EDIT_LOWER.equals(e.getActionCommand())) {
            JComponent editor = getEditorComponent();

            BasicDialog dialog = new BasicDialog(JOptionPane.getFrameForComponent(table), EDIT_CAPITALIZED, editor, true);
            dialog.addOK(new OKAction(null));
            String columnName = table.getModel().getColumnName(tableColumn);
            dialog.setTitle(EDIT_CAPITALIZED + " " + columnName);
            dialog.setResizable(true);
            dialog.showIt(BasicDialog.PLACE_AT_MOUSE);
            if (dialog.isClickedOK()) {
                fireEditingStopped();
            } else {
                fireEditingCanceled();
            }
        }
    }

    public ProjectDataRecord getProjectDataRecord() {
        // Passes column index -1 to the table model and casts whatever it returns to
        // ProjectDataRecord, so the model must accept that index.
        return (ProjectDataRecord) getTable().getModel().getValueAt(getTableRow(), -1);
    }

    /**
     * The value must be a MuxMappingRecord, or the cast throws a ClassCastException.
     */
    public void initializeTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        muxMappingRecord = (MuxMappingRecord) value;
    }

    /**
     * Stores the record, table, row and column that actionPerformed will need, and returns the
     * shared button as the cell's editing component.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        initializeTableCellEditorComponent(table, value, isSelected, row, column);
        this.table = table;
        tableRow = row;
        tableColumn = column;
        return button;
    }

    /**
     * Returns the same record instance, with the list that OK wrote, if any.
     */
    public Object getCellEditorValue() {
        return muxMappingRecord;
    }

    /**
     * True only for a mouse event with at least two clicks; keyboard events, other events and null
     * all give false.
     */
    private static boolean userClickedEnough(EventObject evt) {

        return evt instanceof MouseEvent ? ((MouseEvent) evt).getClickCount() >= 2 : false;
    }

    /**
     * Editing therefore starts only on a double-click.
     */
    public boolean isCellEditable(EventObject evt) {
        return userClickedEnough(evt);
    }

    public int getTableRow() {
        return tableRow;
    }

    public JTable getTable() {
        return table;
    }
}
