package com.melsato.ui.table.sorter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

/**
 * Sorts the table by the column whose header is clicked; clicking the sorted column again
 * reverses the direction.
 */
public class TableSorterHeaderMouseListener extends MouseAdapter {

    private final JTable table;
    private final TableSorter sorter;

    public TableSorterHeaderMouseListener(JTable table, TableSorter sorter) {
        this.table = table;
        this.sorter = sorter;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Even click counts are ignored, so a double click sorts once instead of flipping twice.
        if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() % 2 == 0) {
            return;
        }
        JTableHeader header = table.getTableHeader();
        // The release of a column resize is not a sort click.
        if (header == null || header.getResizingColumn() != null) {
            return;
        }
        int viewColumn = header.columnAtPoint(e.getPoint());
        if (viewColumn < 0) {
            return;
        }
        int modelColumn = table.convertColumnIndexToModel(viewColumn);
        // the sorted rows must not end up under an open editor
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        // A new column starts ascending. The sorted column flips direction.
        boolean ascending = modelColumn != sorter.getSortColumn() || !sorter.isAscending();
        sorter.sortByColumn(modelColumn, ascending);
        header.repaint();
    }
}
