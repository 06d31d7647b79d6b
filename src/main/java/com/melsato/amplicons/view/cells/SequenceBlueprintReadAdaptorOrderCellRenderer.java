package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.SequenceBlueprint;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a {@link SequenceBlueprint.ReadAdaptorOrder} cell by its localized abbreviation, with the full user name as tooltip.
 * A null cell is empty.
 */
public class SequenceBlueprintReadAdaptorOrderCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    public SequenceBlueprintReadAdaptorOrderCellRenderer() {
        super();
    }

    @Override
    public final Component getTableCellRendererComponent(final JTable table, final Object value,
            final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // Non-null values must be SequenceBlueprint.ReadAdaptorOrder, otherwise this throws ClassCastException.
        final SequenceBlueprint.ReadAdaptorOrder readAdaptorOrder = (SequenceBlueprint.ReadAdaptorOrder) value;
        final String label = readAdaptorOrder == null ? "" : readAdaptorOrder.getUserAbbreviation();
        final Component result = super.getTableCellRendererComponent(table, label, isSelected, hasFocus,
                row, column);
        setToolTipText(readAdaptorOrder == null ? null : readAdaptorOrder.getUserName());
        return result;
    }
}
