/*
 * Renders entries of a processor-count list with the default look and adds a tooltip explaining
 * each choice relative to the CPU count passed in. Tooltip texts come from the class's resources
 * and are filled in with String.format.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;

public class CpuListCellRenderer extends DefaultListCellRenderer {

    private final Resources resources = ResourceFactory.get(getClass());
    private final int availableCPUs;

    public CpuListCellRenderer(final int availableCPUs) {
        super();
        this.availableCPUs = availableCPUs;
    }

    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        final JComponent comp = (JComponent) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        comp.setToolTipText(tooltip(value));
        return comp;
    }

    /**
     * Picks the message by value: with 4 available CPUs, 0 gives the more-than-one text with 4, 1
     * the single-processor text, 3 the up-to text with 3, and 6 the greater-than text with 4. A
     * null value yields no tooltip, and a non-null value must be an Integer or the cast throws.
     */
    private String tooltip(final Object value) {
        if (value != null) {
            final int intValue = (Integer) value;
            if (intValue == 0) {
                if (availableCPUs > 1) {
                    return String.format(resources.getString("cpu.more.than.one.tip"), availableCPUs);
                } else {
                    return String.format(resources.getString("cpu.only.one.tip"), availableCPUs);
                }
            } else if (intValue == 1) {
                return String.format(resources.getString("cpu.using.processor"), intValue);
            } else if (intValue <= availableCPUs) {
                return String.format(resources.getString("cpu.using.up.to.processors"), intValue);
            } else {
                return String.format(resources.getString("cpu.using.greater.than.processors"), availableCPUs);
            }
        } else
            return null;
    }
}
