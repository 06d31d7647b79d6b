package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.MuxDesign;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a {@link MuxDesign.MuxDesignChemistry} cell by its localized abbreviation, with the full user name as tooltip.
 * A null cell is empty.
 */
public class MuxDesignChemistryCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    public MuxDesignChemistryCellRenderer() {
        super();
    }

    @Override
    public final Component getTableCellRendererComponent(final JTable table, final Object value,
            final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // Non-null values must be MuxDesign.MuxDesignChemistry, otherwise this throws ClassCastException.
        final MuxDesign.MuxDesignChemistry chemistry = (MuxDesign.MuxDesignChemistry) value;
        final String label = chemistry == null ? "" : chemistry.getUserAbbreviation();
        final Component result = super.getTableCellRendererComponent(table, label, isSelected, hasFocus,
                row, column);
        setToolTipText(chemistry == null ? null : chemistry.getUserName());
        return result;
    }
}
