/*
 * Draws each MIDSequence in a list as a label with its name and a tooltip built by the shared
 * DescriptionVisitor, reusing one label for every cell.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class MIDSequenceListCellRenderer extends JLabel implements ListCellRenderer {

    private static final Resources RESOURCES = ResourceFactory.get(MIDSequenceListCellRenderer.class);

    private static final DescriptionVisitor descriptionVisitor = new DescriptionVisitor();

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        // Any value that is not a MIDSequence throws ClassCastException here.
        MIDSequence midSequence = (MIDSequence) value;
        setText(midSequence.getName());
        // Only selected cells paint their own background.
        setOpaque(isSelected);

        // The static visitor is shared by all instances, so visit and getDescription must run back
        // to back.
        descriptionVisitor.visit(midSequence);
        setToolTipText(descriptionVisitor.getDescription());

        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

        return this;
    }

}
