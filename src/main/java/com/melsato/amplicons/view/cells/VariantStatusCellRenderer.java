package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.Variant;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a {@link Variant.VariantStatus} cell by its localized abbreviation, with the full user name as tooltip.
 * A null cell is empty.
 */
public class VariantStatusCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    public VariantStatusCellRenderer() {
        super();
    }

    @Override
    public final Component getTableCellRendererComponent(final JTable table, final Object value,
            final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // Non-null values must be Variant.VariantStatus, otherwise this throws ClassCastException.
        final Variant.VariantStatus status = (Variant.VariantStatus) value;
        final String label = status == null ? "" : status.getUserAbbreviation();
        final Component result = super.getTableCellRendererComponent(table, label, isSelected, hasFocus,
                row, column);
        setToolTipText(status == null ? null : status.getUserName());
        return result;
    }
}
