package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.SequenceBlueprint;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a {@link SequenceBlueprint.AdaptorPrimerLinkage} cell by its localized abbreviation, with the full user name as tooltip.
 * A null cell is empty. Read adaptor order and MID linkage values are shown the same way.
 */
public class SequenceBlueprintAdaptorPrimerLinkageCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    public SequenceBlueprintAdaptorPrimerLinkageCellRenderer() {
        super();
    }

    @Override
    public final Component getTableCellRendererComponent(final JTable table, final Object value,
            final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // The blueprint table reports this column class for its read adaptor order and MID linkage
        // columns too, so their values are shown here the same way.
        final String label;
        final String tip;
        if (value instanceof SequenceBlueprint.ReadAdaptorOrder) {
            label = ((SequenceBlueprint.ReadAdaptorOrder) value).getUserAbbreviation();
            tip = ((SequenceBlueprint.ReadAdaptorOrder) value).getUserName();
        } else if (value instanceof SequenceBlueprint.MIDLinkage) {
            label = ((SequenceBlueprint.MIDLinkage) value).getUserAbbreviation();
            tip = ((SequenceBlueprint.MIDLinkage) value).getUserName();
        } else {
            final SequenceBlueprint.AdaptorPrimerLinkage adaptorPrimerLinkage = (SequenceBlueprint.AdaptorPrimerLinkage) value;
            label = adaptorPrimerLinkage == null ? "" : adaptorPrimerLinkage.getUserAbbreviation();
            tip = adaptorPrimerLinkage == null ? null : adaptorPrimerLinkage.getUserName();
        }
        final Component result = super.getTableCellRendererComponent(table, label, isSelected, hasFocus,
                row, column);
        setToolTipText(tip);
        return result;
    }
}
