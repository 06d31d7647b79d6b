package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders the entries of an editable sample combo box: {@link SampleWrapper}s by name, with the
 * sample description as tooltip, and any other entry (such as the "--remove--" choice or typed
 * text) by its string form.
 */
public class SampleComboListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances, so visit and read must stay together on the event thread.
     */
    private static final DescriptionVisitor descriptionVisitor = new DescriptionVisitor();

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        String text;
        String toolTip;
        if (value instanceof SampleWrapper) {
            final SampleWrapper sw = (SampleWrapper) value;
            text = sw.getName();
            final Sample sample = sw.getDelegate();
            if (sample != null) {
                descriptionVisitor.visit(sample);
                toolTip = descriptionVisitor.getDescription();
            } else {
                // A wrapper without a sample falls back to its name as tooltip.
                toolTip = text;
            }
        } else {
            // Typed text or the remove choice: no tooltip, and a null entry shows empty.
            text = value == null ? "" : value.toString();
            toolTip = null;
        }
        // A wrapper may have a null name; the list shows "" instead.
        if (text == null) {
            text = "";
        }
        // The text is passed rather than the value so the wrapper's own toString is never shown.
        // The tooltip is set afterwards for every entry.
        super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        setToolTipText(toolTip);
        return this;
    }
}
