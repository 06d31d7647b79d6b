package com.melsato.amplicons.mux.editor;

import com.melsato.ChangeModel;
import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.DiagnosticMessage;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.view.cells.multiplex.Mapping2DPanel;
import com.melsato.amplicons.view.cells.multiplex.MappingEitherPanelFlip;
import com.melsato.amplicons.view.cells.multiplex.MappingPanelImpl;
import com.melsato.amplicons.view.cells.multiplex.MuxMapTripletWrapper;
import com.melsato.amplicons.view.cells.multiplex.SampleWrapper;
import com.melsato.ui.table.StatusMessageComponentInterface;
import com.melsato.ui.table.StatusMessageInterface;
import com.jgoodies.common.collect.ArrayListModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Alternative MUX Editor Data Model.
 <p/>
 * All observable properties must be changed through the {@link #changer} field of the
 * {@link ChangeModel} superclass.
 <p/>
 * The model must be released at the end of its lifecycle through the synchronous {@link #release()} method.
 */
public class AltMuxEditorModel extends ChangeModel<AltMuxEditorModel.Property> {

    private final Log log = LogFactory.getLog(getClass());

    public enum Property {
        Mux,
        Mid1Sequences,
        Mid2Sequences,
        InsertAvailable,
        BulkAssociateAvailable,
        AutoFillAvailable,
        SampleMuxTableModel,
    }

    private final transient Mux mux;
    private final MIDListAndSelection mid1Sequences;
    private final MIDListAndSelection mid2Sequences;
    private boolean insertAvailable;
    private boolean bulkAssociateAvailable;
    private boolean autoFillAvailable;
    private final SampleMuxTableModel sampleMuxTableModel;

    private final transient PropertyChangeListener muxModelListener = new PropertyChangeListener() {
        /**
         * This method gets called when a bound property is changed.
         * @param evt A PropertyChangeEvent object describing the event source and the property that has changed.
         */
        @Override
        public void propertyChange (final PropertyChangeEvent evt) {
            evaluateRules();
            processMappings();
        }
    };
    private final transient TableModelListener muxTableListener = new TableModelListener() {
        /**
         * This fine grain notification tells listeners exactly what
         * kind of change occurred in the table. The event's first
         * argument identifies the first row, the last row, the column,
         * and the type of change (see the constants defined above).
         *
         * @param e the change information encoded in a {@code TableModelEvent}
         * @see TableModelEvent#getFirstRow
         * @see TableModelEvent#getLastRow
         * @see TableModelEvent#getColumn
         * @see TableModelEvent#getType
         */
        @Override
        public void tableChanged(final TableModelEvent e) {
            evaluateRules();
            processMappings();
        }
    };

    /**
     * Fill summary for the label; the pair count is passed in both pair arguments.
     */
    public final String getMuxStatusTitle() {
        final int numSamples = sampleMuxTableModel.getSampleNameList().size();
        final int numPairs = sampleMuxTableModel.getRows().size();
        return MappingEitherPanelFlip.updateFillDescription(
                                    /*cellPairs not used = */numPairs,
                                    /*mapTuples is numPairs =*/ numPairs,
                                    numSamples);
    }

    private final Collection<StatusMessageInterface> getAsymmetricDesignDiagnostics() {

        final List<DiagnosticMessage> legacyDMs = new LinkedList<DiagnosticMessage>();
        MappingEitherPanelFlip.checkForAsymmetricDesign(legacyDMs,
                                sampleMuxTableModel.getPrimerMIDs(1),
                                sampleMuxTableModel.getPrimerMIDs(2));

        return Mapping2DPanel.toStatusMessageList(legacyDMs);
    }

    /**
     * Create and returns a {@link Collection} of new sample {@link StatusMessageInterface} objects.
     * @return never null but possibly empty.
     */
    private Collection<StatusMessageInterface> getNewSampleMessages() {
        final List<DiagnosticMessage> legacyDMs = new LinkedList<DiagnosticMessage>();

        //noinspection unchecked
        MappingPanelImpl.addNewSampleMessages(legacyDMs, sampleMuxTableModel.getNewSamples());
        return Mapping2DPanel.toStatusMessageList(legacyDMs);
    }

    private final Collection<StatusMessageInterface> getDuplicateSampleDiagnostics() {

        final List<DiagnosticMessage> legacyDMs = new LinkedList<DiagnosticMessage>();
        //noinspection unchecked
        Mapping2DPanel.addDuplicateSampleDiagnostics(legacyDMs, sampleMuxTableModel.getLegacyStyleMap());

        return Mapping2DPanel.toStatusMessageList(legacyDMs);
    }

    public final void processMappings() {
        log.debug(" altMuxEditor processMappings ");

        // The label and status component are optional; updates are skipped until they are set.
        if (null != validationMsgs) {
            validationMsgs.setText(getMuxStatusTitle());
        }

        if (null != statusComponent) {
            // Order of messages: duplicate samples, then asymmetric design, then new samples.
            final List<StatusMessageInterface> status = new LinkedList<StatusMessageInterface>();
            status.addAll(getDuplicateSampleDiagnostics());
            status.addAll(getAsymmetricDesignDiagnostics());
            status.addAll(getNewSampleMessages());
            //noinspection ToArrayCallWithZeroLengthArrayArgument
            statusComponent.setData(status.toArray(new StatusMessageInterface[0]));
        }
    }

    private static class MidComparator implements Comparator<MIDSequence> {

        private final NumericalStringComparator nsc = new NumericalStringComparator();

        @Override
        public int compare(final MIDSequence lhs, final MIDSequence rhs) {
            return nsc.compare(lhs.getName(), rhs.getName());
        }
    }
    private final transient MidComparator midComparator = new MidComparator();

    private JLabel validationMsgs;

    private StatusMessageComponentInterface statusComponent;

    private static enum PrimerMidPosition {
        Primer1MID,
        Primer2MID
    }

    public AltMuxEditorModel(final Mux mux) {
        this.mux = mux;

        sampleMuxTableModel = new SampleMuxTableModel(mux);

        final List<MuxMapTripletWrapper> triplets = sampleMuxTableModel.getRows();
        final Set<MIDSequence> usedMID1s = getUsedMIDs(triplets, PrimerMidPosition.Primer1MID);
        final Set<MIDSequence> usedMID2s = getUsedMIDs(triplets, PrimerMidPosition.Primer2MID);

        // Offered MID1s are the mux's MID1 sequences minus those already used in table rows, so a
        // sequence is never both listed and mapped.
        final Set<MIDSequence> mid1set = new HashSet<MIDSequence>(mux.getMID1Sequences());
        mid1set.removeAll(usedMID1s);
        final List<MIDSequence> mid1list = new ArrayList<MIDSequence>(mid1set);
        // Sorted by name with a numerical string comparator, so names that differ only in a number
        // follow numeric rather than character order.
        Collections.sort(mid1list, midComparator);
        mid1Sequences = new MIDListAndSelection(new ArrayListModel<MIDSequence>(mid1list));

        // Same derivation as MID1: all MID2s of the mux minus those already used in rows, then
        // sorted by name.
        final Set<MIDSequence> mid2set = new HashSet<MIDSequence>(mux.getMID2Sequences());
        mid2set.removeAll(usedMID2s);
        final List<MIDSequence> mid2list = new ArrayList<MIDSequence>(mid2set);
        Collections.sort(mid2list, midComparator);
        mid2Sequences = new MIDListAndSelection(new ArrayListModel<MIDSequence>(mid2list));

        // Listeners are attached only after both lists and the table model exist, because the
        // callbacks read all three.
        mid1Sequences.addPropertyChangeListener(muxModelListener);
        mid2Sequences.addPropertyChangeListener(muxModelListener);
        sampleMuxTableModel.addTableModelListener(muxTableListener);
        // The model also listens to itself, so each change made through the changer triggers
        // another rule evaluation and status refresh.
        addPropertyChangeListener(muxModelListener);
        // Sets the initial enabled flags before any view binds to them.
        evaluateRules();
    }

    /**
     * Collects the MID of the given position from every row; duplicates collapse into one set
     * entry.
     */
    private Set<MIDSequence> getUsedMIDs(
            final List<MuxMapTripletWrapper> triplets,
            final PrimerMidPosition primerType) {

        final Set<MIDSequence> set = new HashSet<MIDSequence>(triplets.size());
        for (MuxMapTripletWrapper t : triplets) {
            switch (primerType) {
                case Primer1MID: {
                    set.add(t.getMID1Sequence());
                    break;
                }
                case Primer2MID: {
                    set.add(t.getMID2Sequence());
                    break;
                }
                // Reached only if a new position constant is added without a case; the row is then
                // skipped.
                default: {
                    final String errMsg = "unexpected primerType: " + primerType;
                    log.error(errMsg);
                    assert false : errMsg;
                }
            }
        }
        return set;
    }

    /**
     * Detaches every listener added in the constructor; call once at end of life, otherwise the
     * lists and table model keep notifying this model.
     */
    public final void release() {
        mid1Sequences.removePropertyChangeListener(muxModelListener);
        mid2Sequences.removePropertyChangeListener(muxModelListener);
        sampleMuxTableModel.removeTableModelListener(muxTableListener);
        removePropertyChangeListener (muxModelListener);
    }

    public final Mux getMux() {
        return mux;
    }

    public final MIDListAndSelection getMid1Sequences() {
        return mid1Sequences;
    }

    public final void setMid1Sequences(final MIDListAndSelection midSequences) {
        changer.change(Property.Mid1Sequences, midSequences);
    }

    public final MIDListAndSelection getMid2Sequences() {
        return mid2Sequences;
    }

    public final void setMid2Sequences(final MIDListAndSelection midSequences) {
        changer.change(Property.Mid2Sequences, midSequences);
    }

    /**
     * True only while both lists still hold at least one MID, the precondition for forming another
     * pair.
     */
    private boolean hasRemainingMidPair() {
        final List<MIDSequence> lm1 = mid1Sequences.getMidSequences();
        final List<MIDSequence> lm2 = mid2Sequences.getMidSequences();
        return !lm1.isEmpty() && !lm2.isEmpty();
    }

    /**
     * Repeatedly take the first {@link MIDSequence} from the first MID list and also the first {@link MIDSequence}
     * from the second list and place the pair in the main table which stores the mapping, until one list is empty.
     */
    public final void bulkAssociate() {

        // Each pass inserts one pair and removes one MID from each list, so the loop ends after
        // min(size1, size2) passes, e.g. 5 and 3 MIDs give 3 rows and leave 2 MID1s.
        while (hasRemainingMidPair()) {
            final MIDSequence m1 = mid1Sequences.getMidSequences().get(0);
            final MIDSequence m2 = mid2Sequences.getMidSequences().get(0);
            // Selects the head of each list because insertPrimerMidPairIntoMUX works on the
            // current selections.
            mid1Sequences.setMidSequence(m1);
            mid2Sequences.setMidSequence(m2);
            insertPrimerMidPairIntoMUX();
        }
    }

    /**
     * Names every row whose sample name is empty as Sample_<mux>_<MID1>_<MID2>; rows that already
     * have a name keep it.
     */
    public final void autoFill() {
        boolean tableDataChanged = false;
        for (final MuxMapTripletWrapper triplet : sampleMuxTableModel.getRows()) {
            final SampleWrapper sw = triplet.getSampleWrapper();
            if (sw.getName().isEmpty()) {
                final String autoFillName = "Sample_"
                                + sampleMuxTableModel.getMuxName()
                                + "_" + triplet.getMID1Sequence().getName()
                                + "_" + triplet.getMID2Sequence().getName()
                        ;
                sw.setName(autoFillName);
                tableDataChanged = true;
            }
        }
        // Fires a single table event after the loop instead of one per renamed row.
        if (tableDataChanged) {
            sampleMuxTableModel.fireTableDataChanged();
        }
    }

    /**
     * Appends a row for the selected MID pair, removes both MIDs from their lists, then selects
     * the MID now at the same index in each list.
     */
    public final void insertPrimerMidPairIntoMUX() {

        final MIDSequence mid1Seq = mid1Sequences.getMidSequence();
        final MIDSequence mid2Seq = mid2Sequences.getMidSequence();

        // Indexes are taken before the removal so the next selection can stay at the same
        // position.
        int mid1SeqIdx = mid1Sequences.getMidSequences().indexOf(mid1Seq);
        int mid2SeqIdx = mid2Sequences.getMidSequences().indexOf(mid2Seq);

        // create the new entry in the table model ("insert row")
        final MuxMapTripletWrapper triplet = new MuxMapTripletWrapper(mid1Seq, mid2Seq, "");
        // A row index equal to the row count is taken as an append; the sample column holds the triplet.
        sampleMuxTableModel.setValueAt(triplet,  sampleMuxTableModel.getRowCount(), SampleMuxTableModel.SAMPLE_COL);

        mid1Sequences.getMidSequences().remove(mid1Seq);
        mid2Sequences.getMidSequences().remove(mid2Seq);

        // set the next sequence
        if (mid1SeqIdx == mid1Sequences.getMidSequences().size()) {
            mid1SeqIdx--; // decrement this so that the set... below always result in an indexing that does not exceed
            // the changed bounds of the list from which we just removed an element.
        }
        if (mid2SeqIdx == mid2Sequences.getMidSequences().size()) {
            mid2SeqIdx--;
        }
        // Below zero only when the list became empty; selection is then cleared, which also
        // disables Add.
        if (mid1SeqIdx < 0) {
            mid1Sequences.setMidSequence(null);
        } else {
            mid1Sequences.setMidSequence(mid1Sequences.getMidSequences().get(mid1SeqIdx));
        }
        if (mid2SeqIdx < 0) {
            mid2Sequences.setMidSequence(null);
        } else {
            mid2Sequences.setMidSequence(mid2Sequences.getMidSequences().get(mid2SeqIdx));
        }
    }

    /**
     * Remove the currently selected entry from the table holding the mux. Use the sequence pair of the entry removed
     * from the table to re-create the entries in the left-hand lists from which they must have been originally created.
     */
    public final void removeTupleFromMUX() {
        // Returns null when no row is selected, in which case nothing changes.
        final MuxMapTripletWrapper rowRemoved = sampleMuxTableModel.removeCurrentlySelectedRow();

        if (null != rowRemoved) {
            final MIDSequence mseq1 = rowRemoved.getMID1Sequence();
            final MIDSequence mseq2 = rowRemoved.getMID2Sequence();
            // Returned MIDs are appended at the end of each list, so the name sort order is no
            // longer kept.
            mid1Sequences.getMidSequences().add(mseq1);
            mid2Sequences.getMidSequences().add(mseq2);
            // Reselecting the returned pair lets Add put it back at once.
            mid1Sequences.setMidSequence(mseq1);
            mid2Sequences.setMidSequence(mseq2);
        }
    }

    public final boolean isInsertAvailable() {
        return insertAvailable;
    }

    public final void setInsertAvailable(final boolean insertAvailable) {
        changer.change(Property.InsertAvailable, insertAvailable);
    }

    public final boolean isBulkAssociateAvailable() {
        return bulkAssociateAvailable;
    }

    public final void setBulkAssociateAvailable(final boolean bulkAssociateAvailable) {
        changer.change (Property.BulkAssociateAvailable, bulkAssociateAvailable);
    }

    public final boolean isAutoFillAvailable() {
        return autoFillAvailable;
    }

    public final void setAutoFillAvailable(final boolean autoFillAvailable) {
        changer.change (Property.AutoFillAvailable, autoFillAvailable);
    }

    public final SampleMuxTableModel getSampleMuxTableModel() {
        return sampleMuxTableModel;
    }

    /**
     * Recomputes the three availability flags from the current selections, list contents and
     * sample names; every model and table change runs this.
     */
    private synchronized void evaluateRules() {

        // Add needs a selection in both lists.
        setInsertAvailable(null != mid1Sequences.getMidSequence() && null != mid2Sequences.getMidSequence());

        // Bulk associate needs at least one MID left in each list.
        setBulkAssociateAvailable(!mid1Sequences.getMidSequences().isEmpty() && !mid2Sequences.getMidSequences().isEmpty());

        setAutoFillAvailable (sampleMuxTableModel.hasPairWithoutSampleName());
    }

    /**
     * Call-back to associate the model with a GUI component that allows setting validations messages
     * resulting as side-effects of model evaluations such as the bounding set test: the number of cell CRUs must
     * match the number of sample names.
     * <p/>
     * The object is strictly write-only. That is there must be no getter method.
     * @param validationMsgs not-null.
     */
    public void setValidationMsgComponent(final JLabel validationMsgs) {
        // May be set only once; a second call trips the assertion when assertions are enabled.
        assert null == this.validationMsgs: "expected null state but already have a JLabel instance here.";
        this.validationMsgs = validationMsgs;
    }

    /**
     * Call-back to associate the model with a GUI component that allows setting validations messages
     * resulting as side-effects of model evaluations such as the bounding set test: the number of cell CRUs must
     * match the number of sample names.
     * <p/>
     * The object is strictly write-only. That is there must be no getter method.
     * @param statusComponent not-null.
     */
    public void setStatusComponent(final StatusMessageComponentInterface statusComponent) {
        assert null == this.statusComponent: "expected null state but already have an StatusMessageComponentInterface instance here.";
        this.statusComponent = statusComponent;
    }
}
