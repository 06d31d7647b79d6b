/*
 * Draws each MIDGroupWrapper in a list as a label with its name. Real groups get a tooltip from
 * the shared DescriptionVisitor, and logical groups show their name as the tooltip; the same label
 * instance is reused for every cell.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class MIDGroupWrapperListCellRenderer extends JLabel implements ListCellRenderer {
    private static final Resources RESOURCES = ResourceFactory.get(MIDGroupWrapperListCellRenderer.class);
    private static final DescriptionVisitor descriptionVisitor = new DescriptionVisitor();

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        MIDGroupWrapper groupWrapper = (MIDGroupWrapper) value;
        setText(groupWrapper.getName());
        // Only selected cells paint their own background; the others let the list show through.
        setOpaque(isSelected);

        MIDGroup midGroup = groupWrapper.getDelegate();
        if (midGroup != null) {
            // The visitor is static and shared, so visit and getDescription must follow each other
            // directly.
            descriptionVisitor.visit(midGroup);
            setToolTipText(descriptionVisitor.getDescription());
        } else setToolTipText(getText());

        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

        return this;
    }
}
