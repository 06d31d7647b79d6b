package com.melsato.analysis.sampleVariants;

import com.melsato.analysis.gui.align.VarTrackLeftHeader;
import com.melsato.analysis.gui.align.VariantsTable;
import com.melsato.analysis.gui.util.MouseTrackable;
import com.melsato.analysis.gui.util.MouseTracker;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.table.JTableHeader;

/**
 * Mouse tracker for the header of the left Variants Table.
 *
 */
public class SampleVarTrackLeftHeader implements MouseTrackable {

    private static final Resources RESOURCES = ResourceFactory.get(VarTrackLeftHeader.class);

    private SampleVariantsLeftTable table;
    private JTableHeader header;
    private MouseTracker tracker;

    public static final String[] MOUSE_LABEL_REF = {
        UIUtilities.toPrompt(RESOURCES.getString("VARIANTS_TRACKER_REFSEQS")),
        UIUtilities.toPrompt(RESOURCES.getString("VARIANTS_TRACKER_SELECTED"))
    };

    /**
     * Any column other than 0 uses the right table's header labels.
     */
    private static final String[] mouseLabelsVar = SampleVariantsTable.MOUSE_LABELS_HEADER;

    private String[] mouseLabels = MOUSE_LABEL_REF;

    private int[] refCounts;
    private int[] varCounts;

    // ----------------------------------------------------------------------------------------
    public SampleVarTrackLeftHeader(SampleVariantsLeftTable table, JTableHeader header) {
        this.table = table;
        this.header = header;
    }
    // ----------------------------------------------------------------------------------------
    public final void setTracker(MouseTracker tracker) {
        this.tracker = tracker;
    }
    /**
     * Determines whether the reference column (column 0) or a variant column is under the mouse,
     * selects the matching mouse labels, and returns the formatted count for line nline.
     */
    public final String p2s(int nline, int px, int py) {

        SampleVariantsLeftTableModel tlm = (SampleVariantsLeftTableModel) table.getModel();
        SampleVariantsTableModel tm = tlm.getMasterModel();
        int col = tlm.getRawColFromPixel(table, px);

        // Column 0 is the reference column; every other column counts variants.
        if (col == 0) {
            mouseLabels = MOUSE_LABEL_REF;
        } else {
            mouseLabels = mouseLabelsVar;
        }

        // The prefix is set after mouseLabels is switched, so it matches the column under the
        // mouse.
        tracker.setPrefix(nline, getPrefix(nline));

        if (col == 0) {
            if (nline == 0) {
                // Line 0 recomputes the counts and line 1 reuses them, so line 0 must be asked for
                // first or refCounts may be null or stale.
                refCounts = tm.countRefs();
                return SampleVariantsCellRenderer.fmtDenom(refCounts[0]);
            } 

            if (nline == 1) {
                return SampleVariantsCellRenderer.fmtDenom(refCounts[1]);
            }

        } else {
            if (nline == 0) {
                // The same rule applies here: varCounts is filled only when line 0 is asked for.
                varCounts = tm.countVars();
                return SampleVariantsCellRenderer.fmtDenom(varCounts[0]);
            } 

            if (nline == 1) {
                return SampleVariantsCellRenderer.fmtDenom(varCounts[1]);
            }
        }
    
        return "";
    }
    // ----------------------------------------------------------------------------------------
    /**
     * Return the number of quantities available for the cell.
     * @return the number of mouse labels
     */
    public final int getNLines() {
        // The count comes from the cell labels, not the header labels; getPrefix gives "" for
        // lines past the header labels.
        return VariantsTable.MOUSE_LABELS_CELL.length;
    }
    // ----------------------------------------------------------------------------------------
    /**
     * Return the prefix labels corresponding to different types of header cell data.
     *
     * @param nline the type of header cell data
     * @return a prefix label 
     */
    public final String getPrefix(int nline) {
        return nline < mouseLabels.length ? mouseLabels[nline] : "";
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
