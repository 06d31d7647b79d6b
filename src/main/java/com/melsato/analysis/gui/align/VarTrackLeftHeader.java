package com.melsato.analysis.gui.align;

import com.melsato.analysis.gui.util.MouseTrackable;
import com.melsato.analysis.gui.util.MouseTracker;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.table.JTableHeader;

/** 
 * Mouse tracker for the header of the left variants table. Shows reference
 * counts over the first column and variant counts over the others.
 */

public class VarTrackLeftHeader implements MouseTrackable {
    private static final Resources RESOURCES = ResourceFactory.get(VarTrackLeftHeader.class);
    private  VariantsLeftTable table;
    private  JTableHeader header;

    private  MouseTracker tracker;

    public  final static String MOUSE_LABEL_REF [] = {UIUtilities.toPrompt(RESOURCES.getString("VARIANTS_TRACKER_REFSEQS")),
        UIUtilities.toPrompt(RESOURCES.getString("VARIANTS_TRACKER_SELECTED"))};
    private final static String MOUSE_LABELS_VAR [] = VariantsTable.MOUSE_LABELS_HEADER;
    /**
     * Starts as the reference labels; p2s switches it per column before prefixes are read.
     */
    private String mouseLabels [] = MOUSE_LABEL_REF;

    private int refCounts[];
    private int varCounts[];

    public VarTrackLeftHeader(VariantsLeftTable table, JTableHeader header) {
        this.table = table;
        this.header = header;
    }

             public final void setTracker(MouseTracker tracker) {
                 this.tracker = tracker;
             }

            public final String p2s(int nline, int px, int py) {
                VariantsLeftTableModel tlm = (VariantsLeftTableModel)table.getModel();
                VariantsTableModel tm = tlm.getMasterModel();
                int col = tlm.getRawColFromPixel(table, px);

                if (col == 0) {
                    mouseLabels = MOUSE_LABEL_REF;
                } else {
                    mouseLabels = MOUSE_LABELS_VAR;
                }
                // Called after mouseLabels is updated, so the prefix belongs to the column now
                // under the pointer.
                this.tracker.setPrefix(nline, getPrefix(nline));


                if (0 == col) {  // reference column
                    if (nline == 0) {
                        refCounts = tm.countRefs();
                        return VariantsCellRenderer.fmtDenom(refCounts[0]);
                    } else if (nline == 1) {
                        return VariantsCellRenderer.fmtDenom(refCounts[1]);
                    }
                } else {
                    if (nline == 0) {
                        varCounts = tm.countVars();
                        return VariantsCellRenderer.fmtDenom(varCounts[0]);
                    } else if (nline == 1) {
                        return VariantsCellRenderer.fmtDenom(varCounts[1]);
                    }
                }



                // Lines past 1 show an empty value.
                return "";
            }

            public final int getNLines() {
                // The line count comes from the cell labels, so any lines beyond the two header
                // labels get an empty prefix from getPrefix.
                return VariantsTable.MOUSE_LABELS_CELL.length;
            }


                 public final String getPrefix(int nline) {
                     if (nline < mouseLabels.length) {
                         return mouseLabels[nline];
                     }
                     else {
                         return "";
                     }
                 }

                 /**
                  * Listeners go on the header, so tracking happens over the header rather than the
                  * table body.
                  */
                 public final void addMouseMotionListener(MouseMotionListener l) { header.addMouseMotionListener(l); }
                 public final void addMouseListener(MouseListener l) { header.addMouseListener(l); }


}
