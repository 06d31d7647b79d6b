package com.melsato.analysis.sampleVariants;

import com.melsato.analysis.gui.util.MouseTrackable;
import com.melsato.analysis.gui.util.MouseTracker;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.table.JTableHeader;

/**
 * Mouse tracker for the header of the right Variants Table.
 *
 */
public class SampleVarTrackRightHeader implements MouseTrackable {

    private SampleVariantsTable table;
    private JTableHeader header;
    private MouseTracker tracker;
    private int[] sampleCounts;

    // ----------------------------------------------------------------------------------------
    public SampleVarTrackRightHeader(SampleVariantsTable table, JTableHeader header) {
        this.table = table;
        this.header = header;
    }
    // ----------------------------------------------------------------------------------------
    public final void setTracker(MouseTracker tracker) {
        this.tracker = tracker;
    }
    // ----------------------------------------------------------------------------------------
    /**
     * Compute the string to be displayed for the header associated with the x,y position (px, py)
     * (in pixels) and type (nline): the formatted sample count for the column under the mouse.
     *
     * @param nline the type of header cell data
     * @param px    the x position of the mouse over
     * @param py    the y position of the mouse over
     * @return the string to be displayed, or an empty string if no column is under the mouse
     */
    public final String p2s(int nline, int px, int py) {

        // The prefix is set even when no column is under the mouse.
        tracker.setPrefix(nline, getPrefix(nline));

        SampleVariantsTableModel tm = (SampleVariantsTableModel) table.getModel();
        int col = tm.getRawColFromPixel(table, px);

        // -1 means the pixel is not over any column.
        if (col == -1) {
            return "";
        }

        if (nline == 0) {
            // Line 1 reuses the counts from the last line 0 call, possibly for a different column;
            // sampleCounts is null until line 0 has run once.
            sampleCounts = tm.countSamplesForCol(col);
            return SampleVariantsCellRenderer.fmtDenom(sampleCounts[0]);
        } else if (nline == 1) {
            return SampleVariantsCellRenderer.fmtDenom(sampleCounts[1]);
        }

        return "";
    }
    // ----------------------------------------------------------------------------------------
    /**
     * Return the number of quantities available for the cell.
     * @return the number of mouse labels
     */
    public final int getNLines() {
        return SampleVariantsTable.MOUSE_LABELS_CELL.length;
    }
    // ----------------------------------------------------------------------------------------
    /**
     * Return the prefix labels corresponding to different types of header cell data.
     * @param nline the type of header cell data
     * @return a prefix label 
     */
    public final String getPrefix(int nline) {
        return nline < SampleVariantsTable.MOUSE_LABELS_HEADER.length ? SampleVariantsTable.MOUSE_LABELS_HEADER[nline] : "";
    }
    // ----------------------------------------------------------------------------------------
    /**
     * Add a tracker which can respond to mouse events on the header.
     * @param mouseMotionListener responder to mouse events
     */
    public final void addMouseMotionListener(MouseMotionListener mouseMotionListener) {
        header.addMouseMotionListener(mouseMotionListener);
    }
    // ----------------------------------------------------------------------------------------
    /**
     * Add a listener for mouse events on the header.
     * @param mouseListener responder to mouse events
     */
    public final void addMouseListener(MouseListener mouseListener) {
        header.addMouseListener(mouseListener);
    }
    // ----------------------------------------------------------------------------------------
}
