package com.melsato.analysis.plot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;
import java.util.Vector;

/**
 * Line series drawn over (or under) the bars of a {@link HistoClumpPlot}, scaled to their own
 * axis on the right side of the plot. The x values are those of the owning plot.
 */
public class OverlayLinePlot {
    /** The right-hand value axis of the overlay. */
    public static class RightAxis {
        private boolean intAxis;
        private String label = "";

        /**
         * @param intAxis whether the tick values are whole numbers
         */
        public void setIntAxis(boolean intAxis) {
            this.intAxis = intAxis;
        }

        public boolean isIntAxis() {
            return intAxis;
        }

        public String getLabel() {
            return label;
        }
    }

    private final HistoClumpPlot owner;
    private final RightAxis rightAxis = new RightAxis();
    private Vector<DataTrace> data = new Vector<DataTrace>();

    /**
     * @param owner the plot the lines are drawn in
     * @param mouseLabels tracker labels of the series; the first is the initial right axis label
     */
    public OverlayLinePlot(HistoClumpPlot owner, String[] mouseLabels) {
        this.owner = owner;
        if (mouseLabels != null && mouseLabels.length > 0) {
            rightAxis.label = mouseLabels[0];
        }
    }

    public RightAxis getRightAxis() {
        return rightAxis;
    }

    public void setRightAxisLabel(String label) {
        rightAxis.label = label == null ? "" : label;
    }

    public List<DataTrace> getData() {
        // This returns the live list, not a copy; changing it does not trigger the repaint that
        // setData does.
        return data;
    }

    public void setData(List<DataTrace> traces) {
        // The traces are copied into a new Vector, so the caller's later changes to its list do
        // not show. A null list throws NullPointerException.
        data = new Vector<DataTrace>(traces);
        if (owner != null) {
            owner.repaint();
        }
    }

    /**
     * @return the top of the right axis: the largest y value plus 5%, rounded up for an int axis
     */
    double getMaxY() {
        double max = 0;
        for (DataTrace trace : data) {
            max = Math.max(max, trace.getMaxY());
        }
        // This adds 5% headroom, e.g. 40 becomes 42. With no positive value the top is 1, so the
        // division in paint never divides by zero.
        max = max <= 0 ? 1 : max * 1.05;
        // For example, 10 * 1.05 = 10.5 rounds up to 11.
        return rightAxis.intAxis ? Math.ceil(max) : max;
    }

    /**
     * Draws the lines inside area, using the x mapping of plot.
     */
    void paint(Graphics2D g, Rectangle area, HistoClumpPlot plot) {
        double maxY = getMaxY();
        for (DataTrace trace : data) {
            g.setColor(trace.color != null ? trace.color : Color.BLACK);
            int prevX = 0;
            int prevY = 0;
            // trace.y must be at least as long as trace.x.
            for (int i = 0; i < trace.x.length; i++) {
                int px = plot.x2p(trace.x[i]);
                // Pixel y grows downwards, so the value 0 sits at the bottom of the area and maxY
                // at its top.
                int py = area.y + area.height - (int) Math.round(trace.y[i] / maxY * area.height);
                // The first point only starts the line, so a trace with a single point draws
                // nothing.
                if (i > 0) {
                    g.drawLine(prevX, prevY, px, py);
                }
                prevX = px;
                prevY = py;
            }
        }
    }
}
