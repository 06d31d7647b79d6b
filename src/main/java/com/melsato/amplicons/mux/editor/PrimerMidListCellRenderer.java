/*
 * Renders each MIDSequence in a JList as its name on an opaque label, with colours chosen from
 * three states. A drop onto an existing item takes precedence over selection, which takes
 * precedence over the default colours. One label instance is reconfigured and returned for every
 * cell. The fixed width of 50 is also exposed through getPreferredwidth so the editor view can
 * size its list scroll panes to match.
 */
package com.melsato.amplicons.mux.editor;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.analysis.gui.util.Colors454;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class PrimerMidListCellRenderer extends JLabel implements ListCellRenderer {
    // <editor-fold defaultstate="collapsed" desc="Fields">

    private static final int PREFERRED_WIDTH = 50;
    private static final boolean IS_OPAQUE = true;
    private static final boolean IS_VISIBLE = true;
    // </editor-fold>

    public static int getPreferredwidth()
    {
        return PREFERRED_WIDTH;
    }

    @Override
    public final Component getListCellRendererComponent(JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus)
    {
        // Any value that is not a MIDSequence throws ClassCastException here, and a null value
        // fails later at getName.
        MIDSequence midSequence = (MIDSequence) value;
        setOpaque(IS_OPAQUE);
        JList.DropLocation dropLocation = list.getDropLocation();
        // The highlight applies only when something is being dropped onto this item itself, not
        // inserted between items.
        if ((dropLocation != null)
                && !dropLocation.isInsert()
                && (dropLocation.getIndex() == index)) {

            setBackground(Colors454.ROCHECOLOR14_ROCHEBLUE);
            setForeground(Colors454.TABLE_DATA_BG);
        } else if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(Colors454.TABLE_DATA_BG);
            setForeground(Colors454.ROCHECOLOR02_BLACK);
        }
        setText(midSequence.getName());
        // The width is fixed at 50 while the height comes from the label's own preferred height
        // for the text.
        setPreferredSize(new Dimension(PREFERRED_WIDTH,
                getPreferredSize().height));
        String midSeqName = midSequence.getName();
        // An empty name yields a null tooltip, so no tooltip is shown for that cell.
        setToolTipText(midSeqName.isEmpty() ? null : midSeqName);
        setVisible(IS_VISIBLE);
        return this;
    }
}
