/*
 * Adapts a project's sequence blueprints into an eleven-column table model whose rows come from
 * the project's blueprint collection, which is handed to the superclass. getValueAt,
 * getColumnName, isCellEditable, setValueAt, getColumnClass and the comparator array all use the
 * same column index constants. Adding or moving a column means changing every one of those
 * switches and the array together. Reads return strings, linkage or order values, or a fresh
 * PopupSequenceRecord for each of the six sequence columns. Writes unwrap the editor's item types
 * or call toString, and store the result on the row's blueprint, but only after the project
 * write-lock check allows editing.
 */
package com.melsato.amplicons.view.model;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.view.cells.PopupSequenceRecord;
import com.melsato.amplicons.view.cells.PopupSequenceRecordComparator;
import com.melsato.amplicons.view.cells.SequenceBlueprintAdaptorPrimerLinkageItem;
import com.melsato.amplicons.view.cells.SequenceBlueprintMIDLinkageItem;
import com.melsato.amplicons.view.cells.SequenceBlueprintReadAdaptorOrderItem;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.Comparator;
import java.util.Timer;

public final class SequenceBlueprintTableModel extends ProjectDataRecordTableModel<SequenceBlueprint> {

    /**
     * Header text for getColumnName is looked up here by key, per class.
     */
    private final Resources resources = ResourceFactory.get(getClass());

    /**
     * Column indexes run from 0 to 10 with no gaps, so NUM_COLUMNS below must be the highest index
     * plus one, here 11.
     */
    public static final int NAME_COL = 0;
    public static final int ANNOTATION_COL = 1;
    public static final int ADAPTORPRIMERLINKAGE_COL = 2;
    public static final int READADAPTORORDER_COL = 3;
    public static final int MIDLINKAGE_COL = 4;
    public static final int UNIVERSALTAIL1_COL = 5;
    public static final int UNIVERSALTAIL2_COL = 6;
    public static final int ADAPTORA3P_COL = 7;
    public static final int ADAPTORB3P_COL = 8;
    public static final int ADAPTORAMID3P_COL = 9;
    public static final int ADAPTORBMID3P_COL = 10;

    private static int NUM_COLUMNS = 11;

    /**
     * Builds one comparator slot per column. Name sorts with a numerical string comparator. The
     * six sequence columns use PopupSequenceRecordComparator because getValueAt returns
     * PopupSequenceRecord objects for them. The slots for annotation and the three linkage or
     * order columns are left null.
     */
    private static Comparator<? extends Object>[] getColumnComparators() {
        @SuppressWarnings("unchecked")
        final Comparator<? extends Object>[] comparators = new Comparator[NUM_COLUMNS];
        comparators[NAME_COL] = new NumericalStringComparator();
        comparators[ADAPTORA3P_COL] = new PopupSequenceRecordComparator();
        comparators[ADAPTORB3P_COL] = new PopupSequenceRecordComparator();
        comparators[ADAPTORAMID3P_COL] = new PopupSequenceRecordComparator();
        comparators[ADAPTORBMID3P_COL] = new PopupSequenceRecordComparator();
        comparators[UNIVERSALTAIL1_COL] = new PopupSequenceRecordComparator();
        comparators[UNIVERSALTAIL2_COL] = new PopupSequenceRecordComparator();
        return comparators;
    }

    /**
     * Rows are taken from project.getSequenceBlueprints(), so project must be non-null here; the
     * timer is passed to the superclass unchanged.
     */
    public SequenceBlueprintTableModel(
        final Timer eventTimer,
        final AmpliconProject project
    ) {
        super(
            eventTimer,
            SequenceBlueprint.class,
            getColumnComparators(),
            project,
            project.getSequenceBlueprints()
        );
    }

    /**
     * Returns the cell value for one blueprint. The six sequence columns get a new
     * PopupSequenceRecord on every call rather than a stored one. Any column outside 0 to 10
     * throws.
     */
    @Override
    protected Object getValueAt(
        final SequenceBlueprint record,
        final int col
    ) {

        switch (col) {
        case NAME_COL:
            return record.getName();
        case ANNOTATION_COL:
            return record.getAnnotation();
        case ADAPTORPRIMERLINKAGE_COL:
            return record.getAdaptorPrimerLinkage();
        case READADAPTORORDER_COL:
            return record.getReadAdaptorOrder();
        case MIDLINKAGE_COL:
            return record.getMIDLinkage();
        case UNIVERSALTAIL1_COL:
            return new PopupSequenceRecord(record.getUniversalTail1());
        case UNIVERSALTAIL2_COL:
            return new PopupSequenceRecord(record.getUniversalTail2());
        case ADAPTORA3P_COL:
            return new PopupSequenceRecord(record.getAdaptorA3p());
        case ADAPTORB3P_COL:
            return new PopupSequenceRecord(record.getAdaptorB3p());
        case ADAPTORAMID3P_COL:
            return new PopupSequenceRecord(record.getAdaptorAMID3p());
        case ADAPTORBMID3P_COL:
            return new PopupSequenceRecord(record.getAdaptorBMID3p());
        default:
            throw new RuntimeException("Unknown column: " + col);
        }
    }

    @Override
    public int getColumnCount() {
        return NUM_COLUMNS;
    }

    /**
     * Each header comes from a resource key; a column index outside 0 to 10 throws instead of
     * falling back to a default name.
     */
    @Override
    public String getColumnName(final int col) {
        switch (col) {
        case NAME_COL:
            return resources.getString("PDR_TABLE_NAME_HEADER");
        case ANNOTATION_COL:
            return resources.getString("PDR_TABLE_ANNOTATION_HEADER");
        case ADAPTORPRIMERLINKAGE_COL:
            return resources.getString("PDR_TABLE_ADAPTORPRIMERLINKAGE_HEADER");
        case READADAPTORORDER_COL:
            return resources.getString("PDR_TABLE_READADAPTORORDER_HEADER");
        case MIDLINKAGE_COL:
            return resources.getString("PDR_TABLE_MIDLINKAGE_HEADER");
        case UNIVERSALTAIL1_COL:
            return resources.getString("PDR_TABLE_UNIVERSALTAIL1_HEADER");
        case UNIVERSALTAIL2_COL:
            return resources.getString("PDR_TABLE_UNIVERSALTAIL2_HEADER");
        case ADAPTORA3P_COL:
            return resources.getString("PDR_TABLE_ADAPTORA3P_HEADER");
        case ADAPTORB3P_COL:
            return resources.getString("PDR_TABLE_ADAPTORB3P_HEADER");
        case ADAPTORAMID3P_COL:
            return resources.getString("PDR_TABLE_ADAPTORAMID3P_HEADER");
        case ADAPTORBMID3P_COL:
            return resources.getString("PDR_TABLE_ADAPTORBMID3P_HEADER");
        default:
            throw new RuntimeException("Unknown column: " + col);
        }
    }

    /**
     * All eleven columns are editable, but only while isProjectWriteLockable() holds. That check
     * runs before the switch, so an invalid index such as 11 returns false when the project cannot
     * be write-locked and throws only when it can.
     */
    @Override
    public boolean isCellEditable(
        final int row,
        final int col
    ) {

        if (!isProjectWriteLockable()) {
            return false;
        }

        switch (col) {
        case NAME_COL:
        case ANNOTATION_COL:
        case ADAPTORPRIMERLINKAGE_COL:
        case READADAPTORORDER_COL:
        case MIDLINKAGE_COL:
        case UNIVERSALTAIL1_COL:
        case UNIVERSALTAIL2_COL:
        case ADAPTORA3P_COL:
        case ADAPTORB3P_COL:
        case ADAPTORAMID3P_COL:
        case ADAPTORBMID3P_COL:
            return true;
        default:
            throw new RuntimeException("Unknown column: " + col);
        }
    }

    /**
     * Writes an edited value into the blueprint at the given row. The adaptor-primer linkage,
     * read-adaptor order and MID linkage columns expect their cell item wrapper types and pass
     * null through as null. The text and sequence columns call toString, so a null value for them
     * throws NullPointerException.
     */
    @Override
    public void setValueAt(
        final Object newValue,
        final int row,
        final int col
    ) {

        final SequenceBlueprint seqBP = getRowRecord(row);

        switch (col) {
        case NAME_COL:
            seqBP.setName(newValue.toString());
            break;
        case ANNOTATION_COL:
            seqBP.setAnnotation(newValue.toString());
            break;
        // A non-null value of any type other than SequenceBlueprintAdaptorPrimerLinkageItem fails
        // this cast with ClassCastException; the same holds for the two item casts below.
        case ADAPTORPRIMERLINKAGE_COL:
            seqBP.setAdaptorPrimerLinkage(
                newValue == null
                    ? null
                    : ((SequenceBlueprintAdaptorPrimerLinkageItem) newValue)
                        .getAdaptorPrimerLinkage()
            );
            break;
        case READADAPTORORDER_COL:
            seqBP.setReadAdaptorOrder(newValue == null
                ? null
                : ((SequenceBlueprintReadAdaptorOrderItem) newValue)
                    .getReadAdaptorOrder());
            break;
        case MIDLINKAGE_COL:
            seqBP.setMIDLinkage(newValue == null
                ? null
                : ((SequenceBlueprintMIDLinkageItem) newValue).getMIDLinkage());
            break;
        // The sequence columns are read as PopupSequenceRecord but written back through toString,
        // so the stored text is whatever the editor's value returns as a string.
        case UNIVERSALTAIL1_COL:
            seqBP.setUniversalTail1(newValue.toString());
            break;
        case UNIVERSALTAIL2_COL:
            seqBP.setUniversalTail2(newValue.toString());
            break;
        case ADAPTORA3P_COL:
            seqBP.setAdaptorA3p(newValue.toString());
            break;
        case ADAPTORB3P_COL:
            seqBP.setAdaptorB3p(newValue.toString());
            break;
        case ADAPTORAMID3P_COL:
            seqBP.setAdaptorAMID3p(newValue.toString());
            break;
        case ADAPTORBMID3P_COL:
            seqBP.setAdaptorBMID3p(newValue.toString());
            break;
        default:
            throw new RuntimeException("Unknown column: " + col);
        }
    }

    /**
     * Name and annotation report String, and the six sequence columns report PopupSequenceRecord,
     * matching the objects getValueAt builds for them; an unknown index throws.
     */
    @Override
    public Class<?> getColumnClass(final int col) {

        switch (col) {
        case NAME_COL:
        case ANNOTATION_COL:
            return String.class;
        case ADAPTORPRIMERLINKAGE_COL:
            return SequenceBlueprint.AdaptorPrimerLinkage.class;
        case READADAPTORORDER_COL:
            return SequenceBlueprint.AdaptorPrimerLinkage.class;
        case MIDLINKAGE_COL:
            return SequenceBlueprint.AdaptorPrimerLinkage.class;
        case UNIVERSALTAIL1_COL:
        case UNIVERSALTAIL2_COL:
        case ADAPTORA3P_COL:
        case ADAPTORB3P_COL:
        case ADAPTORAMID3P_COL:
        case ADAPTORBMID3P_COL:
            return PopupSequenceRecord.class;
        default:
            throw new RuntimeException("Unknown column: " + col);
        }
    }

}
