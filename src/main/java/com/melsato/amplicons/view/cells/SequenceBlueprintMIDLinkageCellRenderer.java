package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.SequenceBlueprint;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a {@link SequenceBlueprint.MIDLinkage} cell by its localized abbreviation, with the full user name as tooltip.
 * A null cell is empty.
 */
public class SequenceBlueprintMIDLinkageCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    public SequenceBlueprintMIDLinkageCellRenderer() {
        super();
    }

    @Override
    public final Component getTableCellRendererComponent(final JTable table, final Object value,
            final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // Non-null values must be SequenceBlueprint.MIDLinkage, otherwise this throws ClassCastException.
        final SequenceBlueprint.MIDLinkage midLinkage = (SequenceBlueprint.MIDLinkage) value;
        final String label = midLinkage == null ? "" : midLinkage.getUserAbbreviation();
        final Component result = super.getTableCellRendererComponent(table, label, isSelected, hasFocus,
                row, column);
        setToolTipText(midLinkage == null ? null : midLinkage.getUserName());
        return result;
    }
}
