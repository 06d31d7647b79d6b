/*
 * Adapts amplicon records to a table whose seven column constants index every switch here, so a
 * new column needs a case in getValueAt, setValueAt, getColumnName and getColumnClass, plus a
 * comparator slot. Reads wrap primers and target ranges in cell record objects. Edits unwrap them
 * and write back through the amplicon's setters. getRecordPropertyColumn tells the base class
 * which cell a project property change affects. isCellEditable first requires the project write
 * lock.
 */
package com.melsato.amplicons.view.model;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.ProjectProperty;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.view.cells.AmpliconRangeRecord;
import com.melsato.amplicons.view.cells.AmpliconRangeRecordComparator;
import com.melsato.amplicons.view.cells.PopupSequenceRecord;
import com.melsato.amplicons.view.cells.PopupSequenceRecordComparator;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.Comparator;
import java.util.Timer;

/**
 * Table model exposing one row per project amplicon, with seven columns indexed by the constants
 * below.
 */
public final class AmpliconsTableModel extends ProjectDataRecordTableModel<Amplicon> {

    /**
     * Resources looked up for this class; getColumnName reads the header text from them.
     */
    private final Resources resources = ResourceFactory.get(getClass());

    public static final int NAME_COL = 0;
    public static final int REFERENCE_COL = 1;
    public static final int ANNOTATION_COL = 2;
    public static final int PRIMER1_COL = 3;
    public static final int PRIMER2_COL = 4;
    public static final int TARGETSTART_COL = 5;
    public static final int TARGETEND_COL = 6;

    /**
     * Must stay one more than the highest column index: it sizes the comparator array and is what
     * getColumnCount reports.
     */
    private static final int NUM_COLUMNS = 7;

    /**
     * The annotation column gets no comparator, so its slot stays null.
     */
    private static Comparator<? extends Object>[] getColumnComparators() {
        // A generic array cannot be created with its type argument, so a raw array is made and the
        // warning suppressed.
        @SuppressWarnings("unchecked")
        final Comparator<? extends Object>[] comparators = new Comparator[NUM_COLUMNS];
        // Each slot sits at its column's index and suits what getValueAt returns there: a name
        // string, a reference sequence, popup sequence records and range records.
        comparators[NAME_COL] = new NumericalStringComparator();
        comparators[REFERENCE_COL] = new PrimaryProjectDataRecordComparator();
        comparators[PRIMER1_COL] = new PopupSequenceRecordComparator();
        comparators[PRIMER2_COL] = new PopupSequenceRecordComparator();
        comparators[TARGETSTART_COL] = new AmpliconRangeRecordComparator();
        comparators[TARGETEND_COL] = new AmpliconRangeRecordComparator();
        return comparators;
    }

    /**
     * The comparators come from a static method because they must be ready before the superclass
     * constructor runs; the rows are the project's amplicons.
     */
    public AmpliconsTableModel(final Timer eventTimer, final AmpliconProject project) {
        super(eventTimer, Amplicon.class, getColumnComparators(), project, project.getAmplicons());
    }

    @Override
    protected Object getValueAt(final Amplicon record, final int col) {
        switch (col) {
        case NAME_COL:
            return record.getName();
        case REFERENCE_COL:
            return record.getReferenceSeq();
        case ANNOTATION_COL:
            return record.getAnnotation();
        case PRIMER1_COL:
            // Each read wraps the current primer text in a fresh record, so the cell always shows
            // the amplicon's present value.
            return new PopupSequenceRecord(record.getPrimer1());
        case PRIMER2_COL:
            return new PopupSequenceRecord(record.getPrimer2());
        case TARGETSTART_COL:
            // A new range record is built on each read; it copies the amplicon's current range and
            // carries the column name as the editor's title.
            return new AmpliconRangeRecord(record, true, getColumnName(TARGETSTART_COL));
        case TARGETEND_COL:
            // False marks the end column, where the start column passes true.
            return new AmpliconRangeRecord(record, false, getColumnName(TARGETEND_COL));
        default:
            // Only the seven constants are valid; any other index ends in a RuntimeException here
            // and in the other switches.
            throw new RuntimeException("Unknown column " + col);
        }
    }

    @Override
    public int getColumnCount() {
        return NUM_COLUMNS;
    }

    /**
     * Maps a changed project property to the column that shows it; -1 means no single column
     * shows it, so the whole row is refreshed.
     */
    @Override
    protected int getRecordPropertyColumn(@SuppressWarnings("rawtypes") final Enum property) {
        // The properties are compared by identity with the enum constants. A change of the
        // reference sequence is not listed, so it returns -1.
        if (property == ProjectProperty.ProjectDataRecordName) {
            return NAME_COL;
        } else if (property == ProjectProperty.ProjectDataRecordAnnotation) {
            return ANNOTATION_COL;
        } else if (property == ProjectProperty.AmpliconPrimer1) {
            return PRIMER1_COL;
        } else if (property == ProjectProperty.AmpliconPrimer2) {
            return PRIMER2_COL;
        } else if (property == ProjectProperty.AmpliconTargetStart) {
            return TARGETSTART_COL;
        } else if (property == ProjectProperty.AmpliconTargetEnd) {
            return TARGETEND_COL;
        } else {
            return -1;
        }
    }

    @Override
    public String getColumnName(final int col) {
        switch (col) {
        case NAME_COL:
            // Headers are localized through the resource keys. The target start and end headers
            // also become the range editor's title via getValueAt.
            return resources.getString("PDR_TABLE_NAME_HEADER");
        case REFERENCE_COL:
            return resources.getString("PDR_TABLE_REFERENCE_SEQUENCE_HEADER");
        case ANNOTATION_COL:
            return resources.getString("PDR_TABLE_ANNOTATION_HEADER");
        case PRIMER1_COL:
            return resources.getString("PDR_TABLE_PRIMER1_HEADER");
        case PRIMER2_COL:
            return resources.getString("PDR_TABLE_PRIMER2_HEADER");
        case TARGETSTART_COL:
            return resources.getString("PDR_TABLE_TARGETSTART_HEADER");
        case TARGETEND_COL:
            return resources.getString("PDR_TABLE_TARGETEND_HEADER");
        default:
            throw new RuntimeException("Unknown column");
        }
    }

    @Override
    public boolean isCellEditable(final int row, final int col) {
        // Without the write lock every cell is read-only, before the row is even looked up.
        if (!isProjectWriteLockable()) {
            return false;
        }
        final Amplicon amplicon = getRowRecord(row);
        switch (col) {
        case REFERENCE_COL:
            // A reference can be picked only when the project has at least one.
            return amplicon.getAmpliconProject().getReferenceSequences().size() > 0;
        case TARGETSTART_COL:
        case TARGETEND_COL:
            // The range editor shows the target and both primers on the reference, so it needs a
            // reference sequence and both primers.
            final ReferenceSequence refSeq = amplicon.getReferenceSeq();
            // For example, an amplicon whose second primer is an empty string fails this test, so
            // neither range column can be edited.
            return refSeq != null && refSeq.getSequence() != null
                && amplicon.getPrimer1() != null && amplicon.getPrimer1().length() > 0
                && amplicon.getPrimer2() != null && amplicon.getPrimer2().length() > 0;
        default:
            // The name, annotation and both primer columns are editable whenever the project can
            // be write-locked.
            return true;
        }
    }

    @Override
    public void setValueAt(final Object newValue, final int row, final int col) {
        final Amplicon amplicon = getRowRecord(row);
        switch (col) {
        case NAME_COL:
            // The editor's value is turned into text before it is stored as the name.
            amplicon.setName(newValue.toString());
            break;
        case REFERENCE_COL:
            // The cast relies on the editor returning a ReferenceSequence, the class
            // getColumnClass reports for this column.
            amplicon.setReferenceSeq((ReferenceSequence) newValue);
            break;
        case ANNOTATION_COL:
            amplicon.setAnnotation(newValue.toString());
            break;
        case PRIMER1_COL:
            // The sequence editor returns the edited text as a String.
            amplicon.setPrimer1(newValue.toString());
            break;
        case PRIMER2_COL:
            amplicon.setPrimer2(newValue.toString());
            break;
        case TARGETSTART_COL:
        case TARGETEND_COL:
            // The range editor may move both ends while editing one of them, so both are copied
            // back; unchanged ends are not set again.
            final AmpliconRangeRecord range = (AmpliconRangeRecord) newValue;
            // For example, editing the start from 10 to 12 while the end stays at 50 calls only
            // setTargetStart.
            if (range.getTargetStart() != amplicon.getTargetStart()) {
                amplicon.setTargetStart(range.getTargetStart());
            }
            if (range.getTargetEnd() != amplicon.getTargetEnd()) {
                amplicon.setTargetEnd(range.getTargetEnd());
            }
            break;
        default:
            throw new RuntimeException("Unknown column");
        }
    }

    @Override
    public Class<?> getColumnClass(final int col) {
        // These classes let the table choose a renderer and editor per column; they must match
        // what getValueAt returns.
        switch (col) {
        case NAME_COL:
            return String.class;
        case REFERENCE_COL:
            return ReferenceSequence.class;
        case ANNOTATION_COL:
            return String.class;
        case PRIMER1_COL:
        case PRIMER2_COL:
            return PopupSequenceRecord.class;
        case TARGETSTART_COL:
        case TARGETEND_COL:
            return AmpliconRangeRecord.class;
        default:
            throw new RuntimeException("Unknown column");
        }
    }
}
