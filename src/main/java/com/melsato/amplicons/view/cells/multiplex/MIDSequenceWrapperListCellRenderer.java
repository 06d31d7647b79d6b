/*
 * Draws each MIDSequenceWrapper as a label with the wrapper's name and a tooltip that describes
 * its delegate, reusing one label for every cell.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.visitors.DescriptionVisitor;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class MIDSequenceWrapperListCellRenderer extends JLabel implements ListCellRenderer {

    private static final Resources RESOURCES = ResourceFactory.get(MIDSequenceWrapperListCellRenderer.class);

    private static final DescriptionVisitor descriptionVisitor = new DescriptionVisitor();

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        MIDSequenceWrapper midSequenceWrapper = (MIDSequenceWrapper) value;
        setText(midSequenceWrapper.getName());
        // Only selected cells paint their own background; the others show the list background.
        setOpaque(isSelected);

        // The tooltip describes the wrapped sequence; the shared static visitor needs visit and
        // getDescription called back to back.
        descriptionVisitor.visit(midSequenceWrapper.getDelegate());
        setToolTipText(descriptionVisitor.getDescription());

        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

        return this;
    }
}
