package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.SequenceBlueprint;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a {@link SequenceBlueprint.AdaptorPrimerLinkage} cell by its localized abbreviation, with the full user name as tooltip.
 * A null cell is empty.
 */
public class SequenceBlueprintAdaptorPrimerLinkageCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    public SequenceBlueprintAdaptorPrimerLinkageCellRenderer() {
        super();
    }

    @Override
    public final Component getTableCellRendererComponent(final JTable table, final Object value,
            final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // Non-null values must be SequenceBlueprint.AdaptorPrimerLinkage, otherwise this throws ClassCastException.
        final SequenceBlueprint.AdaptorPrimerLinkage adaptorPrimerLinkage = (SequenceBlueprint.AdaptorPrimerLinkage) value;
        final String label = adaptorPrimerLinkage == null ? "" : adaptorPrimerLinkage.getUserAbbreviation();
        final Component result = super.getTableCellRendererComponent(table, label, isSelected, hasFocus,
                row, column);
        setToolTipText(adaptorPrimerLinkage == null ? null : adaptorPrimerLinkage.getUserName());
        return result;
    }
}
