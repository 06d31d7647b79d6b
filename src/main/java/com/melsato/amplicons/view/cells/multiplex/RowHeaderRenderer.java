package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;
import com.melsato.ui.table.RowHeaderRendererInterface;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the MID of a mapping row as a row header: its name, styled like the header of the data
 * table, with the MID description as tooltip.
 */
public class RowHeaderRenderer extends JLabel implements TableCellRenderer, RowHeaderRendererInterface {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances, so visit and read must stay together on the event thread.
     */
    private static final DescriptionVisitor descriptionVisitor = new DescriptionVisitor();

    /**
     * The data table whose header gives font and colours; the rendering table is used when unset.
     */
    private JTable table;

    public RowHeaderRenderer() {
        super();
        setName("TableHeader.renderer");
        // A JLabel is transparent by default; opaque is needed to paint the header background.
        setOpaque(true);
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        setHorizontalAlignment(LEFT);
    }

    /**
     * @param table the data table the row headers belong to
     */
    public void setTable(JTable table) {
        this.table = table;
    }

    @Override
    public final Component getTableCellRendererComponent(JTable renderingTable, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // The data table's header wins when set. With no header at all, the previous colours and
        // font stay.
        final JTable styleTable = table != null ? table : renderingTable;
        final JTableHeader header = styleTable == null ? null : styleTable.getTableHeader();
        if (header != null) {
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setFont(header.getFont());
        }
        // One label serves every row, so each branch sets both text and tooltip. This way nothing
        // carries over from the row drawn before.
        if (value == null) {
            setText("?");
            setToolTipText(null);
        } else if (value instanceof MIDSequence) {
            final MIDSequence mid = (MIDSequence) value;
            setText(mid.getName());
            // Read right after the visit: the visitor is static and shared, so another render in
            // between would replace the description.
            descriptionVisitor.visit(mid);
            setToolTipText(descriptionVisitor.getDescription());
        } else {
            // Any other value shows its string form, repeated as the tooltip.
            setText(value.toString());
            setToolTipText(getText());
        }
        return this;
    }
}
