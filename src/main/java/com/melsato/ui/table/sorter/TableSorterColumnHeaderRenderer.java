package com.melsato.ui.table.sorter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer that draws the header's original renderer and adds an arrow to the column the
 * sorter sorts by: up when ascending, down when descending.
 */
public class TableSorterColumnHeaderRenderer implements TableCellRenderer {

    private static final Icon ASCENDING = new ArrowIcon(true);
    private static final Icon DESCENDING = new ArrowIcon(false);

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
            JTable owner = table != null ? table : header.getTable();
            int modelColumn = owner != null && column >= 0 ? owner.convertColumnIndexToModel(column) : column;
            boolean sorted = modelColumn >= 0 && modelColumn == sorter.getSortColumn();
            label.setIcon(sorted ? (sorter.isAscending() ? ASCENDING : DESCENDING) : null);
            label.setHorizontalTextPosition(SwingConstants.LEADING);
        }
        return component;
    }

    /** Small filled triangle. */
    private static final class ArrowIcon implements Icon {
        private static final int SIZE = 8;
        private final boolean up;

        ArrowIcon(boolean up) {
            this.up = up;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Color color = c != null && c.getForeground() != null ? c.getForeground() : Color.DARK_GRAY;
                g2.setColor(color);
                Polygon triangle = new Polygon();
                int top = y + 1;
                int bottom = y + SIZE - 2;
                if (up) {
                    triangle.addPoint(x, bottom);
                    triangle.addPoint(x + SIZE - 1, bottom);
                    triangle.addPoint(x + (SIZE - 1) / 2, top);
                } else {
                    triangle.addPoint(x, top);
                    triangle.addPoint(x + SIZE - 1, top);
                    triangle.addPoint(x + (SIZE - 1) / 2, bottom);
                }
                g2.fillPolygon(triangle);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
