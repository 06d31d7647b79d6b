/*
 * Presents a project's variants as a five-column table model: name, reference sequence,
 * annotation, an actions cell and a status cell. Reads take fields from each Variant, and the
 * actions cell is wrapped in a new VariantActionListRecord. Writes cast the editor's value back to
 * the matching type and store it on the variant. getRecordPropertyColumn maps a changed project
 * property to the column that shows it. Editability depends on the project's write lock and, for
 * two columns, on the variant's reference data.
 */
package com.melsato.amplicons.view.model;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.ProjectProperty;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.view.cells.VariantActionListRecord;
import com.melsato.amplicons.view.cells.VariantStatusItem;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.Collection;
import java.util.Comparator;
import java.util.Timer;

public final class VariantsTableModel extends ProjectDataRecordTableModel<Variant> {

    private final Resources resources = ResourceFactory.get(getClass());

    /**
     * Must equal the number of column constants below, which run from 0 to 4.
     */
    private static int NUM_COLUMNS = 5;

    public static final int NAME_COL = 0;
    public static final int REFERENCE_COL = 1;
    public static final int ANNOTATION_COL = 2;
    public static final int ACTIONS_COL = 3;
    public static final int STATUS_COL = 4;

    /**
     * Only the name and reference columns get comparators; the annotation, actions and status
     * slots stay null.
     */
    private static Comparator<? extends Object>[] getColumnComparators() {
        @SuppressWarnings("unchecked")
        final Comparator<? extends Object>[] comparators = new Comparator[NUM_COLUMNS];
        comparators[NAME_COL] = new NumericalStringComparator();
        comparators[REFERENCE_COL] = new PrimaryProjectDataRecordComparator();
        return comparators;
    }

    public VariantsTableModel(
        final Timer eventTimer,
        final AmpliconProject project
    ) {
        super(
            eventTimer,
            Variant.class,
            getColumnComparators(),
            project,
            project.getVariants()
        );
    }

    @Override
    protected Object getValueAt(
        final Variant record,
        final int col
    ) {

        switch (col) {
        case NAME_COL:
            return record.getName();
        case REFERENCE_COL:
            return record.getReferenceSeq();
        case ANNOTATION_COL:
            return record.getAnnotation();
        case ACTIONS_COL:
            // The actions cell pairs the variant with the localised actions header text, and a new
            // wrapper is built on every read.
            return new VariantActionListRecord(
                record,
                resources.getString("PDR_TABLE_ACTIONS_HEADER")
            );
        case STATUS_COL:
            return record.getGlobalStatus();
        default:
            throw new RuntimeException("Unknown column " + col);
        }
    }

    @Override
    public int getColumnCount() {
        return NUM_COLUMNS;
    }

    /**
     * Maps a changed record property to its column: name, annotation, actions and global status
     * each have one. Any other property returns -1, so no property maps to REFERENCE_COL.
     */
    @Override
    protected int getRecordPropertyColumn(final Enum property) {
        if (property == ProjectProperty.ProjectDataRecordName) {
            return NAME_COL;
        } else if (property == ProjectProperty.ProjectDataRecordAnnotation) {
            return ANNOTATION_COL;
        } else if (property == ProjectProperty.VariantActions) {
            return ACTIONS_COL;
        } else if (property == ProjectProperty.VariantGlobalStatus) {
            return STATUS_COL;
        } else {
            return -1;
        }
    }

    @Override
    public String getColumnName(final int col) {
        switch (col) {
        case NAME_COL:
            return resources.getString("PDR_TABLE_NAME_HEADER");
        case REFERENCE_COL:
            return resources
                .getString("PDR_TABLE_REFERENCE_SEQUENCE_HEADER");
        case ANNOTATION_COL:
            return resources.getString("PDR_TABLE_ANNOTATION_HEADER");
        case ACTIONS_COL:
            return resources.getString("PDR_TABLE_ACTIONS_HEADER");
        case STATUS_COL:
            return resources.getString("PDR_TABLE_STATUS_HEADER");
        default:
            throw new RuntimeException("Unknown column");
        }
    }

    /**
     * Nothing is editable unless isProjectWriteLockable() holds. The reference column is editable
     * only if the project has at least one reference sequence to choose from. The actions column
     * is editable only when the variant has a reference whose sequence is non-null, so a variant
     * with no reference yet gives false. Name, annotation, status and any index outside 0 to 4
     * reach the default case and return true.
     */
    @Override
    public boolean isCellEditable(
        final int row,
        final int col
    ) {
        if (isProjectWriteLockable()) {

            final Variant variant = getRowRecord(row);

            switch (col) {
            case REFERENCE_COL:
                final AmpliconProject project =
                    variant.getAmpliconProject();
                final Collection<ReferenceSequence> sequences =
                    project.getReferenceSequences();
                return sequences.size() > 0;
            case ACTIONS_COL:
                final ReferenceSequence refSeq =
                    variant.getReferenceSeq();
                return refSeq != null && refSeq.getSequence() != null;
            default:
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Stores an edited value on the variant at the given row. Name and annotation use toString, so
     * null throws there. A null reference passes through the cast to setReferenceSeq unchanged.
     * Actions and status expect their cell item types and read the approved action text or the
     * status from them.
     */
    @Override
    public void setValueAt(
        final Object newValue,
        final int row,
        final int col
    ) {

        final Variant variant = getRowRecord(row);

        switch (col) {
        case NAME_COL:
            variant.setName(newValue.toString());
            break;
        case ANNOTATION_COL:
            variant.setAnnotation(newValue.toString());
            break;
        case REFERENCE_COL:
            variant.setReferenceSeq((ReferenceSequence) newValue);
            break;
        case ACTIONS_COL:
            final VariantActionListRecord vitem =
                (VariantActionListRecord) newValue;
            variant.setActions(vitem.getApprovedActionText());
            break;
        case STATUS_COL:
            final VariantStatusItem item =
                (VariantStatusItem) newValue;
            variant.setGlobalStatus(item.getStatus());
            break;
        default:
            throw new RuntimeException("Unknown column");
        }
    }

    /**
     * Name, reference, annotation and actions report the types getValueAt returns for them; an
     * unknown index throws.
     */
    @Override
    public Class<?> getColumnClass(final int col) {

        switch (col) {
        case NAME_COL:
            return String.class;
        case REFERENCE_COL:
            return ReferenceSequence.class;
        case ANNOTATION_COL:
            return String.class;
        case ACTIONS_COL:
            return VariantActionListRecord.class;
        case STATUS_COL:
            return Variant.VariantStatus.class;
        default:
            throw new RuntimeException("Unknown column");
        }
    }

}
