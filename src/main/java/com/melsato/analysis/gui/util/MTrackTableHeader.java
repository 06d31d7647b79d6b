package com.melsato.analysis.gui.util;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.table.JTableHeader;

/**
 * Tracks the mouse over a table's header: the listeners go on the header, and the tracker text
 * comes from the table, whose columns line up with the header's.
 */
public class MTrackTableHeader implements MouseTrackable {
    private final MouseTrackable table;
    private final JTableHeader header;

    public MTrackTableHeader(MouseTrackable table, JTableHeader header) {
        this.table = table;
        this.header = header;
    }

    /**
     * The text comes from the table, because the header's x pixels line up with the table's
     * columns.
     */
    public String p2s(int nline, int px, int py) {
        return table.p2s(nline, px, py);
    }

    public int getNLines() {
        return table.getNLines();
    }

    public String getPrefix(int nline) {
        return table.getPrefix(nline);
    }

    /**
     * The listeners go on the header, so tracking happens over the header, not over the table
     * body.
     */
    public void addMouseListener(MouseListener l) {
        header.addMouseListener(l);
    }

    public void addMouseMotionListener(MouseMotionListener l) {
        header.addMouseMotionListener(l);
    }
}
