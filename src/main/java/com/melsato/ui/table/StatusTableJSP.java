/*
 * Shows status messages in a headerless one-column table inside a scroll pane. setData hands a
 * copy of the array to the private model, which fires a data change so that the table repaints.
 * For each row the renderer draws the message text, a coloured circle for its level, a red
 * foreground for errors, and a tooltip. The level colours are shared by the circle icons and the
 * error text.
 */
package com.melsato.ui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.geom.Ellipse2D;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Scrolling table of status messages, one row each, marked with a coloured sign for its level.
 */
public class StatusTableJSP extends JScrollPane implements StatusMessageComponentInterface {

    private static final long serialVersionUID = 1L;

    private static final int VISIBLE_ROWS = 6;
    /** Size of the level signs, filled circles. */
    private static final int ICON_SIZE = 10;

    /**
     * One colour per level; the renderer uses it for the circle icon, and for the text too when
     * the level is Error.
     */
    private static final Map<StatusMessageInterface.Level, Color> LEVEL_COLORS =
            new EnumMap<StatusMessageInterface.Level, Color>(StatusMessageInterface.Level.class);
    static {
        LEVEL_COLORS.put(StatusMessageInterface.Level.Error, new Color(0xCC, 0x00, 0x00));
        LEVEL_COLORS.put(StatusMessageInterface.Level.Warning, new Color(0xE6, 0x8A, 0x00));
        LEVEL_COLORS.put(StatusMessageInterface.Level.Info, new Color(0x1F, 0x5F, 0xBF));
    }

    private final MessageTableModel model = new MessageTableModel();
    private final JTable table = new JTable(model);

    public StatusTableJSP() {
        table.setTableHeader(null);
        table.setShowGrid(false);
        table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setDefaultRenderer(Object.class, new MessageRenderer());
        // Rows are at least the icon size plus 4 pixels high (14 here), so the 10-pixel circle
        // fits even when the default row height is smaller.
        table.setRowHeight(Math.max(table.getRowHeight(), ICON_SIZE + 4));
        // Asks for enough height for six rows (for example 6 × 16 = 96 pixels at a row height of
        // 16) and keeps the table's own preferred width.
        table.setPreferredScrollableViewportSize(
                new Dimension(table.getPreferredScrollableViewportSize().width, VISIBLE_ROWS * table.getRowHeight()));
        setViewportView(table);
    }

    @Override
    public void setData(StatusMessageInterface[] messages) {
        // The array is cloned so that later changes to the caller's array cannot alter the rows
        // shown without a change event; null becomes an empty array, so the model never holds
        // null.
        model.setMessages(messages == null ? new StatusMessageInterface[0] : messages.clone());
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    /** One column: the messages. */
    private static final class MessageTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private StatusMessageInterface[] messages = new StatusMessageInterface[0];

        void setMessages(StatusMessageInterface[] messages) {
            this.messages = messages;
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return messages.length;
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int row, int col) {
            // An array entry may itself be null; the renderer then shows empty text with no icon.
            return messages[row];
        }
    }

    /** Shows the message text with the sign of its level; the text is also the tooltip. */
    private static final class MessageRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        private final Map<StatusMessageInterface.Level, Icon> icons =
                new EnumMap<StatusMessageInterface.Level, Icon>(StatusMessageInterface.Level.class);

        MessageRenderer() {
            for (StatusMessageInterface.Level level : StatusMessageInterface.Level.values()) {
                // Each circle spans ICON_SIZE - 1 = 9 pixels, so it lies inside the 10-pixel icon.
                icons.put(level, new ShapeIcon(ICON_SIZE, new Ellipse2D.Float(0, 0, ICON_SIZE - 1, ICON_SIZE - 1),
                        LEVEL_COLORS.get(level)));
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            StatusMessageInterface message = (StatusMessageInterface) value;
            String text = message == null ? "" : message.getMessage();
            // The superclass sets the text, selection colours, border and font; the icon and
            // foreground are set after it so that they override it.
            super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
            StatusMessageInterface.Level level = message == null ? null : message.getLevel();
            setIcon(level == null ? null : icons.get(level));
            if (!isSelected) {
                // set on every row: this renderer remembers the last unselected foreground
                setForeground(level == StatusMessageInterface.Level.Error ? LEVEL_COLORS.get(level) : table.getForeground());
            }
            // Null or empty text gets no tooltip.
            setToolTipText(text == null || text.isEmpty() ? null : text);
            return this;
        }
    }
}
