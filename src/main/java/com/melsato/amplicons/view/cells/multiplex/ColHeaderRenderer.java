/*
 * Renders table column headers for MIDSequence values, with the name as the label text and a
 * visitor-built description as the tooltip, or a question mark for null.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ColHeaderRenderer extends JLabel implements TableCellRenderer {
    private static final Resources RESOURCES = ResourceFactory.get(ColHeaderRenderer.class);
    /**
     * Static, so every renderer shares one visitor and reads its description straight after
     * visiting.
     */
    final static DescriptionVisitor descriptionVisitor = new DescriptionVisitor();

    public ColHeaderRenderer() {
        super();
        setName("TableHeader.renderer");
    }

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // A null header value gets a question mark and keeps whatever tooltip the reused label
        // last had.
        if (value == null) {
            setText("?");
            return this;
        }
        // Any non-null value must be a MIDSequence, or the cast throws ClassCastException.
        final MIDSequence uid = (MIDSequence) value;
        setText(uid.getName());
        if(uid != null) {
            descriptionVisitor.visit(uid);
            setToolTipText(descriptionVisitor.getDescription());
        } else {
            setToolTipText(getText());
        }
        return this;
    }
}
