package com.melsato.ui.table.sorter;

import java.awt.Component;
import java.awt.Polygon;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import com.melsato.ui.table.ShapeIcon;

/**
 * Header renderer that draws the header's original renderer and adds an arrow to the column the
 * sorter sorts by: up when ascending, down when descending.
 */
public class TableSorterColumnHeaderRenderer implements TableCellRenderer {

    private static final int ARROW_SIZE = 8;
    private static final Icon ASCENDING = arrow(true);
    private static final Icon DESCENDING = arrow(false);

    private final TableSorter sorter;
    private final JTableHeader header;
    private final TableCellRenderer delegate;

    /**
     * @param sorter the sorter whose column is marked
     * @param header the header this renderer is installed on; its current default renderer draws
     *            the cells
     */
    public TableSorterColumnHeaderRenderer(TableSorter sorter, final JTableHeader header) {
        this.sorter = sorter;
        this.header = header;
        // The header's renderer is taken once, here. Install this after any other default
        // renderer, since the delegate draws every cell.
        this.delegate = header.getDefaultRenderer();
        sorter.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // a sort shows up as a change of all rows
                if (e.getLastRow() == Integer.MAX_VALUE || e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    header.repaint();
                }
            }
        });
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        Component component = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (component instanceof JLabel) {
            JLabel label = (JLabel) component;
            // The table argument may be null, so the header's own table is used instead.
            JTable owner = table != null ? table : header.getTable();
            // The column is a view index and the sorter's column a model index, so the arrow stays
            // on the right column after columns are dragged.
            int modelColumn = owner != null && column >= 0 ? owner.convertColumnIndexToModel(column) : column;
            boolean sorted = modelColumn >= 0 && modelColumn == sorter.getSortColumn();
            label.setIcon(sorted ? (sorter.isAscending() ? ASCENDING : DESCENDING) : null);
            // Puts the arrow after the text.
            label.setHorizontalTextPosition(SwingConstants.LEADING);
        }
        return component;
    }

    /** Small filled triangle, pointing up or down. */
    private static Icon arrow(boolean up) {
        // With size 8 the points are x = 0, 7, 3. The base is at y = 6 for up and y = 1 for down,
        // and the tip is on the other row.
        int top = 1;
        int bottom = ARROW_SIZE - 2;
        int base = up ? bottom : top;
        return new ShapeIcon(ARROW_SIZE, new Polygon(new int[] {0, ARROW_SIZE - 1, (ARROW_SIZE - 1) / 2},
                new int[] {base, base, up ? top : bottom}, 3), null);
    }
}
