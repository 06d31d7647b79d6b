package com.melsato.analysis.gui.align;

import com.melsato.analysis.gui.util.MouseTrackable;
import com.melsato.analysis.gui.util.MouseTracker;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.table.JTableHeader;

/** 
 * Mouse tracker for the header of the variants table; shows sample counts
 * for the column under the mouse.
 */ 
public class VarTrackRightHeader implements MouseTrackable {
    private  VariantsTable table;
    private  JTableHeader header;

    private  MouseTracker tracker;

    private int sampleCounts[];

    public VarTrackRightHeader(VariantsTable table, JTableHeader header) {
        this.table = table;
        this.header = header;
    }


                 public final void setTracker(MouseTracker tracker) {
                     this.tracker = tracker;
                 }

                 public final String p2s(int nline, int px, int py) {
                     // The prefix is set before the column check, so it is shown even where no
                     // column is found.
                     this.tracker.setPrefix(nline, getPrefix(nline));

                     VariantsTableModel tm = (VariantsTableModel)table.getModel();
                     int col = tm.getRawColFromPixel(table, px);


                     // -1 means the pointer is over no column; both lines are then empty and the
                     // cached counts are left as they were.
                     if (col == -1) {
                         return "";
                     }

                     if (nline == 0) {
                         sampleCounts = tm.countSamplesForCol(col);
                         return VariantsCellRenderer.fmtDenom(sampleCounts[0]);

                     } else if (nline == 1) {
                         return VariantsCellRenderer.fmtDenom(sampleCounts[1]);
                     }



                     return "";
                 }


                 public final int getNLines() {
                     return VariantsTable.MOUSE_LABELS_CELL.length;
                 }

                 public final String getPrefix(int nline) {
                     // Lines past the header labels get an empty prefix.
                     if (nline < VariantsTable.MOUSE_LABELS_HEADER.length) {
                         return VariantsTable.MOUSE_LABELS_HEADER[nline];
                     } else {
                         return "";
                     }
                 }

                 public final void addMouseMotionListener(MouseMotionListener l) { header.addMouseMotionListener(l); }
                 public final void addMouseListener(MouseListener l) { header.addMouseListener(l); }

}
