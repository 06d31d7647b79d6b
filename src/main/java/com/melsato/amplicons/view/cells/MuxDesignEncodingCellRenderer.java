package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.MuxDesign;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a {@link MuxDesign.MuxDesignEncoding} cell by its localized abbreviation, with the full user name as tooltip.
 * A null cell is empty.
 */
public class MuxDesignEncodingCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    public MuxDesignEncodingCellRenderer() {
        super();
    }

    @Override
    public final Component getTableCellRendererComponent(final JTable table, final Object value,
            final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // Non-null values must be MuxDesign.MuxDesignEncoding, otherwise this throws ClassCastException.
        final MuxDesign.MuxDesignEncoding encoding = (MuxDesign.MuxDesignEncoding) value;
        final String label = encoding == null ? "" : encoding.getUserAbbreviation();
        final Component result = super.getTableCellRendererComponent(table, label, isSelected, hasFocus,
                row, column);
        setToolTipText(encoding == null ? null : encoding.getUserName());
        return result;
    }
}
