package com.melsato.analysis.gui.util;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A source of mouse positions whose meaning a {@link MouseTracker} shows as lines of text.
 */
public interface MouseTrackable {

    /**
     * @param nline tracker line, from 0
     * @param px x pixel of the mouse in the source's coordinates
     * @param py y pixel of the mouse in the source's coordinates
     * @return the text of line nline at that position; "" when there is no information
     */
    String p2s(int nline, int px, int py);

    /** @return the number of tracker lines this source fills */
    int getNLines();

    /** @return the label shown before the text of line nline */
    String getPrefix(int nline);

    /**
     * A MouseTracker adds its adapter through these two methods. The implementation decides which
     * component receives the events.
     */
    void addMouseListener(MouseListener l);

    void addMouseMotionListener(MouseMotionListener l);
}
