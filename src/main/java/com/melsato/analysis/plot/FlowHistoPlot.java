package com.melsato.analysis.plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Bar plot over a category x axis, used for flowgrams: one bar per flow, coloured by nucleotide.
 * The visible x and y ranges (the current limits) can be zoomed within the range of the data (the
 * true limits).
 */
public class FlowHistoPlot extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Space above the plot area, where markers are drawn. */
    private static final int TOP_MARGIN = 12;
    private static final int LEFT_MARGIN = 48;
    private static final int RIGHT_MARGIN = 12;
    private static final int TICK = 4;

    protected HorizCategoryAxis xAxis = new HorizCategoryAxis();
    protected List<HistoDatable> histoDatas = new ArrayList<HistoDatable>();
    /** Whether the bars of one clump are stacked on each other. */
    protected boolean stackFlag;
    protected int minHeight = 60;
    protected DecimalFormat dfmt = new DecimalFormat("0.##");

    // Current and true limits.
    private double lx;
    private double ux = 1;
    private double ly;
    private double uy = 1;
    private double trueLx;
    private double trueUx = 1;
    private double trueLy;
    private double trueUy = 1;
    private boolean fixedY;
    private double fixedLy;
    private double fixedUy;
    private boolean zoomPastTrue = true;

    private int currentPosition = -1;
    private String xLabel;
    private String yLabel;
    private boolean horizontalGrid;
    private boolean verticalGrid;
    private int minBarWidth = 1;
    private boolean zoomToMinBarWidth;
    private boolean showZeroHeightBars = true;
    private final Map<String, Color> barColors = new HashMap<String, Color>();

    public FlowHistoPlot() {
        setBackground(Color.WHITE);
        setOpaque(true);
    }

    // ---------------------------------------------------------------- data

    /**
     * Shows one flowgram.
     *
     * @param refit whether to show all of the data at once
     */
    public void setData(HistoData data, boolean refit) {
        float[] x = new float[data.getNumBars()];
        String[] labels = new String[data.getNumBars()];
        for (int i = 0; i < x.length; i++) {
            x[i] = data.getBarX(i);
            labels[i] = data.getBarLabel(i);
            if (data.getBarColor(i) == null) {
                // Only bars without a colour take the category colour, so call setCategoryColors
                // first. A label with no entry leaves the bar uncoloured, and it is then painted
                // gray.
                data.setBarColor(i, barColors.get(labels[i]));
            }
        }
        xAxis.setCategories(x, labels);
        // The spacing comes from the first two x values, so the bars are taken to be evenly
        // spaced. With fewer than two bars the spacing is 1, and abs keeps it positive for
        // descending x.
        xAxis.setSpace(x.length > 1 ? Math.abs(x[1] - x[0]) : 1f);
        histoDatas = new ArrayList<HistoDatable>(Collections.singletonList(data));
        // A non-null tooltip text registers the panel with the tooltip manager, so
        // getToolTipText(MouseEvent) is asked for the text.
        setToolTipText("");
        // The true limits must be recomputed before fit(), which reads them.
        calcSize();
        if (refit) {
            fit();
        }
        repaint();
    }

    /**
     * Colours the bars and axis labels by label, e.g. by flow nucleotide.
     */
    public void setCategoryColors(String[] labels, Color[] colors, Color[] labelColors) {
        barColors.clear();
        // The loop stops at the shorter array, and a null array leaves no bar colours.
        for (int i = 0; labels != null && colors != null && i < labels.length && i < colors.length; i++) {
            barColors.put(labels[i], colors[i]);
        }
        xAxis.setLabelColors(labels, labelColors);
    }

    /**
     * Recomputes the true limits from the data, then applies the current limits again (kept
     * inside the true limits unless zooming past them is allowed).
     */
    public void calcSize() {
        // Half a bar spacing is added on each side so the outer bars lie wholly inside. With
        // spacing 1 and bars at 0..9, x runs from -0.5 to 9.5.
        float half = xAxis.getSpace() / 2f;
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        // Both start at 0, so the y range always includes 0; only negative heights lower it.
        double minY = 0;
        double maxY = 0;
        for (HistoDatable hd : histoDatas) {
            if (hd.getNumBars() == 0) {
                continue;
            }
            minX = Math.min(minX, hd.getMinX() - half);
            maxX = Math.max(maxX, hd.getMaxX() + half);
            // When bars are stacked, the top of the highest stack is the sum of its heights.
            maxY = Math.max(maxY, stackFlag ? hd.getSumHeight() : hd.getMaxHeight());
            for (int b = 0; b < hd.getNumBars(); b++) {
                minY = Math.min(minY, hd.getBarHeight(b));
            }
        }
        // With no bars at all, minX is still MAX_VALUE, so a 0..1 range is used instead.
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
        }
        trueLx = minX;
        trueUx = maxX;
        trueLy = minY;
        // If every height is 0 the range would be empty, so it becomes minY..minY+1.
        trueUy = maxY > minY ? maxY : minY + 1;
        // Applies the current limits again so they are clamped to the new true limits.
        setLimits(lx, ux, ly, uy);
        revalidate();
        repaint();
    }

    // ---------------------------------------------------------------- limits

    /**
     * Sets the current limits, kept inside the true limits unless zooming past them is allowed.
     */
    protected void setLimits(double newLx, double newUx, double newLy, double newUy) {
        double[] x = { newLx, newUx };
        double[] y = { newLy, newUy };
        if (!zoomPastTrue) {
            clamp(x, trueLx, trueUx);
            // The y bounds are widened to take in the fixed range, so fixed limits beyond the data
            // are not clamped away.
            clamp(y, Math.min(trueLy, fixedY ? fixedLy : trueLy), Math.max(trueUy, fixedY ? fixedUy : trueUy));
        }
        lx = x[0];
        // The upper limit must exceed the lower one. An empty or inverted range becomes one unit
        // wide, which keeps x2p, y2p and p2x from dividing by zero.
        ux = x[1] > x[0] ? x[1] : x[0] + 1;
        ly = y[0];
        uy = y[1] > y[0] ? y[1] : y[0] + 1;
        repaint();
    }

    /** Moves range r inside [min, max], shrinking it if it is wider. */
    protected static void clamp(double[] r, double min, double max) {
        // The width is capped at the allowed span. For r=[8,12] in [0,10], the width is 4 and r
        // becomes [6,10]. For r=[-5,20], it becomes [0,10].
        double width = Math.min(r[1] - r[0], max - min);
        if (r[0] < min) {
            r[0] = min;
        } else if (r[0] + width > max) {
            r[0] = max - width;
        }
        r[1] = r[0] + width;
    }

    /** @return the current limits: lower x, upper x, lower y, upper y */
    protected double[] getLimits() {
        return new double[] { lx, ux, ly, uy };
    }

    /** @return the true limits: lower x, upper x, lower y, upper y */
    protected double[] getTrueLimits() {
        return new double[] { trueLx, trueUx, trueLy, trueUy };
    }

    /**
     * Fixes the y range shown by {@link #fit()}.
     */
    public void setFixedYLimits(double lower, double upper) {
        fixedY = true;
        fixedLy = lower;
        fixedUy = upper;
        // The fixed range is shown at once, not only at the next fit().
        setLimits(lx, ux, lower, upper);
    }

    /**
     * @param zoomPast whether the current limits may go beyond the data
     */
    public void setZoomPastTrue(boolean zoomPast) {
        // The current limits are not re-clamped here; the setting applies from the next setLimits
        // call.
        this.zoomPastTrue = zoomPast;
    }

    /**
     * Shows all of the data; the y range is the fixed one if set.
     */
    public void fit() {
        double width = trueUx - trueLx;
        if (zoomToMinBarWidth && minBarWidth > 1) {
            // This shows only as many categories as fit at minBarWidth pixels each. A 600 px area
            // with a 6 px minimum shows 100 spacings.
            width = Math.min(width, getPlotArea().width / (double) minBarWidth * xAxis.getSpace());
        }
        setLimits(trueLx, trueLx + width, fixedY ? fixedLy : trueLy, fixedY ? fixedUy : trueUy);
    }

    public void zoomInY() {
        // Zooming keeps the lower y limit and moves only the upper one.
        setLimits(lx, ux, ly, ly + (uy - ly) / 2);
    }

    public void zoomOutY() {
        setLimits(lx, ux, ly, ly + (uy - ly) * 2);
    }

    /**
     * Zooms the x range so that every category label is readable, around the current position or
     * else around the middle of the view.
     */
    public void zoomToLabels() {
        if (getWidth() <= 0) {
            return; // not laid out yet: the number of readable labels is unknown
        }
        FontMetrics fm = getFontMetrics(xAxis.getTickFont() != null ? xAxis.getTickFont() : getFont());
        // Each category needs its widest label plus a gap of at least 2 px. With 20 px labels,
        // that is 22 px, so 660 px shows 30 categories.
        double pixelsPerCategory = xAxis.getMaxLabelWidth(fm) + Math.max(2, xAxis.getMinLabelSpacing());
        // The range is never narrower than one category.
        double width = Math.max(1, getPlotArea().width / pixelsPerCategory) * xAxis.getSpace();
        double center = currentPositionX();
        // With no valid current position, the range is centred on the middle of the current view.
        if (Double.isNaN(center)) {
            center = (lx + ux) / 2;
        }
        setLimits(center - width / 2, center + width / 2, ly, uy);
    }

    /**
     * @param position index of the category to mark, or -1 for none
     */
    public void setCurrentPosition(int position) {
        this.currentPosition = position;
        repaint();
    }

    /**
     * Scrolls the x range, keeping its width, so that the current position is in the middle.
     */
    public void scrollToCurrentPosition() {
        double center = currentPositionX();
        if (!Double.isNaN(center)) {
            double half = (ux - lx) / 2;
            setLimits(center - half, center + half, ly, uy);
        }
    }

    private double currentPositionX() {
        // NaN means there is no position, or it lies outside the categories.
        return (currentPosition >= 0 && currentPosition < xAxis.getCategoryCount())
                ? xAxis.getCategoryX(currentPosition) : Double.NaN;
    }

    // ---------------------------------------------------------------- appearance

    /**
     * @param repaintNow whether to repaint at once
     */
    public void setAxisLabels(String xLabel, String yLabel, boolean repaintNow) {
        this.xLabel = xLabel;
        this.yLabel = yLabel;
        if (repaintNow) {
            repaint();
        }
    }

    /**
     * @param pixels the narrowest bar drawn
     * @param zoomToKeep whether {@link #fit()} narrows the x range so bars stay this wide
     */
    public void setMinBarWidth(int pixels, boolean zoomToKeep) {
        this.minBarWidth = Math.max(1, pixels);
        this.zoomToMinBarWidth = zoomToKeep;
    }

    public void setGridLines(boolean horizontal, boolean vertical) {
        this.horizontalGrid = horizontal;
        this.verticalGrid = vertical;
        repaint();
    }

    /**
     * @param show whether bars of height 0 are drawn as a thin line
     */
    public void setShowZeroHeightBars(boolean show) {
        this.showZeroHeightBars = show;
    }

    public HorizCategoryAxis getHorizAxis() {
        return xAxis;
    }

    public DecimalFormat getDecimalFormat() {
        return dfmt;
    }

    @Override
    public Dimension getPreferredSize() {
        // This default applies only when no preferred size was set, and its height is at least
        // 150.
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(400, Math.max(minHeight, 150));
    }

    @Override
    public Dimension getMinimumSize() {
        return isMinimumSizeSet() ? super.getMinimumSize() : new Dimension(100, minHeight);
    }

    // ---------------------------------------------------------------- geometry

    /** @return the width of the axis drawn right of the plot area */
    protected int getRightAxisWidth() {
        return 0;
    }

    /**
     * @return the rectangle the bars are drawn in
     */
    protected Rectangle getPlotArea() {
        Insets in = getInsets();
        FontMetrics fm = getFontMetrics(getFont());
        // Space below the area holds the ticks, the tick labels, the optional x label and 2 px.
        int bottom = TICK + getTickHeight() + (xLabel != null ? fm.getHeight() : 0) + 2;
        int x = in.left + LEFT_MARGIN;
        int y = in.top + TOP_MARGIN;
        int w = getWidth() - in.right - RIGHT_MARGIN - getRightAxisWidth() - x;
        int h = getHeight() - in.bottom - bottom - y;
        // Width and height are at least 1, since the pixel mappings divide by them.
        return new Rectangle(x, y, Math.max(1, w), Math.max(1, h));
    }

    private int getTickHeight() {
        return getFontMetrics(xAxis.getTickFont() != null ? xAxis.getTickFont() : getFont()).getHeight();
    }

    /** @return the pixel column of x value x */
    protected int x2p(double x) {
        Rectangle area = getPlotArea();
        // lx maps to the left edge of the area and ux to its right edge.
        return area.x + (int) Math.round((x - lx) / (ux - lx) * area.width);
    }

    /** @return the pixel row of y value y */
    protected int y2p(double y) {
        Rectangle area = getPlotArea();
        // The row is flipped, so ly maps to the bottom edge and uy to the top.
        return area.y + area.height - (int) Math.round((y - ly) / (uy - ly) * area.height);
    }

    /** @return the x value at pixel column px */
    protected double p2x(int px) {
        Rectangle area = getPlotArea();
        return lx + (px - area.x) * (ux - lx) / area.width;
    }

    /** @return the centre x value of a bar */
    protected double barCenter(HistoDatable hd, int bar) {
        return hd.getBarX(bar);
    }

    /** @return the width of one bar in x units */
    protected double barWidth() {
        return xAxis.getSpace();
    }

    // ---------------------------------------------------------------- painting

    @Override
    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        // Painting uses a copy of the graphics so that clip, stroke and colour changes stay local;
        // the copy is disposed at the end.
        Graphics2D g = (Graphics2D) g0.create();
        Rectangle area = getPlotArea();
        // The axis mapping is set on every paint because the area depends on the size and the
        // fonts.
        xAxis.setMapping(area.x, area.width, lx, ux);
        paintYAxis(g, area);
        Shape oldClip = g.getClip();
        // The extra pixel keeps lines drawn on the right and bottom edges of the area.
        g.clipRect(area.x, area.y, area.width + 1, area.height + 1);
        // Extras are drawn in two passes, behind the bars and over them, with the position line in
        // between.
        paintExtras(g, area, false);
        paintBars(g, area);
        int cur = currentPosition;
        if (!Double.isNaN(currentPositionX())) {
            g.setColor(Color.RED);
            int px = x2p(xAxis.getCategoryX(cur));
            g.drawLine(px, area.y, px, area.y + area.height);
        }
        paintExtras(g, area, true);
        g.setClip(oldClip);
        g.setColor(Color.GRAY);
        g.drawRect(area.x, area.y, area.width, area.height);
        FontMetrics fm = g.getFontMetrics();
        xAxis.paint(g, area.y + area.height + TICK, getForeground());
        if (xLabel != null) {
            g.setColor(getForeground());
            g.drawString(xLabel, area.x + (area.width - fm.stringWidth(xLabel)) / 2,
                    area.y + area.height + TICK + getTickHeight() + fm.getAscent());
        }
        g.dispose();
    }

    /** Hook for drawing behind (overBars false) or over (true) the bars, clipped to area. */
    protected void paintExtras(Graphics2D g, Rectangle area, boolean overBars) {
    }

    private void paintBars(Graphics2D g, Rectangle area) {
        // A bar fills 80% of its slot and is never narrower than minBarWidth. A 1-unit slot with
        // 100 units across 500 px gives floor(4.0) = 4 px.
        int barPixels = Math.max(minBarWidth, (int) Math.floor(barWidth() * area.width / (ux - lx) * 0.8));
        for (HistoDatable hd : histoDatas) {
            double base = 0;
            for (int b = 0; b < hd.getNumBars(); b++) {
                double h = hd.getBarHeight(b);
                double from = stackFlag ? base : 0;
                // The stack base must advance before a bar is skipped, so that later bars keep
                // their heights.
                base += stackFlag ? h : 0;
                if (h == 0 && !showZeroHeightBars) {
                    continue;
                }
                int px = x2p(barCenter(hd, b)) - barPixels / 2;
                // Bars wholly outside the area are skipped.
                if (px + barPixels < area.x || px > area.x + area.width) {
                    continue;
                }
                int y1 = y2p(from);
                int y2 = y2p(from + h);
                Color color = hd.getBarColor(b);
                g.setColor(color != null ? color : Color.GRAY);
                // Taking min and abs handles negative heights. The minimum of 1 px draws a
                // zero-height bar as a line.
                g.fillRect(px, Math.min(y1, y2), barPixels, Math.max(1, Math.abs(y1 - y2)));
            }
        }
    }

    private void paintYAxis(Graphics2D g, Rectangle area) {
        FontMetrics fm = g.getFontMetrics();
        // This aims for about one tick per two text heights. A 300 px area with 15 px text gives
        // 10 ticks, so a range of 37 gives a step of 5.
        double step = niceStep((uy - ly) / Math.max(1, area.height / (2 * fm.getHeight())));
        // The first tick is the first multiple of step at or above ly. The small tolerance keeps a
        // tick exactly at uy from being lost to rounding.
        for (double v = Math.ceil(ly / step) * step; v <= uy + step * 1e-6; v += step) {
            int py = y2p(v);
            String text = dfmt.format(v);
            g.setColor(getForeground());
            g.drawLine(area.x - TICK, py, area.x, py);
            g.drawString(text, area.x - TICK - 2 - fm.stringWidth(text), py + fm.getAscent() / 2);
            if (horizontalGrid) {
                g.setColor(Color.LIGHT_GRAY);
                g.drawLine(area.x, py, area.x + area.width, py);
            }
        }
        if (verticalGrid) {
            g.setColor(Color.LIGHT_GRAY);
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 2f }, 0f));
            for (int i = 0; i < xAxis.getCategoryCount(); i++) {
                // Grid lines fall between categories, half a spacing left of each centre.
                int px = x2p(xAxis.getCategoryX(i) - xAxis.getSpace() / 2);
                if (px >= area.x && px <= area.x + area.width) {
                    g.drawLine(px, area.y, px, area.y + area.height);
                }
            }
            // Restores a solid stroke for the later drawing.
            g.setStroke(new BasicStroke());
        }
        if (yLabel != null) {
            g.setColor(getForeground());
            g.drawString(yLabel, getInsets().left + 2, area.y - 2);
        }
    }

    /** @return a step of 1, 2 or 5 times a power of ten, not below rough */
    protected static double niceStep(double rough) {
        if (rough <= 0 || Double.isNaN(rough) || Double.isInfinite(rough)) {
            return 1;
        }
        // For example, rough 3.7 gives a step of 5, and rough 0.023 gives a power of 0.01, f of
        // 2.3 and a step of 0.05.
        double power = Math.pow(10, Math.floor(Math.log10(rough)));
        double f = rough / power;
        return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * power;
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // Tooltips are given only when a single HistoData is shown.
        if (histoDatas.size() != 1 || !(histoDatas.get(0) instanceof HistoData)) {
            return null;
        }
        HistoData data = (HistoData) histoDatas.get(0);
        // The mapping is set here too, because a tooltip can be asked for after a resize and
        // before the next paint.
        xAxis.setMapping(getPlotArea().x, getPlotArea().width, lx, ux);
        int index = xAxis.p2category(e.getX());
        if (index < 0 || index >= data.getNumBars()) {
            return null;
        }
        // The flow number is shown 1-based.
        return data.getBarLabel(index) + " " + (index + 1) + ": " + dfmt.format(data.getBarHeight(index));
    }

    // ---------------------------------------------------------------- markers

    /**
     * Draws a marker icon above the plot area of plot, centred on an x value.
     *
     * @param x the x value (category position) to mark
     * @param py top of the icon, see {@link #getIconPy(Component, int, int)}
     */
    public static void paintAMarker(Graphics g, Component plot, Image icon, int x, int py) {
        if (!(plot instanceof FlowHistoPlot) || icon == null) {
            return;
        }
        FlowHistoPlot p = (FlowHistoPlot) plot;
        Rectangle area = p.getPlotArea();
        int px = p.x2p(x);
        // A marker whose x lies outside the visible area is not drawn.
        if (px < area.x || px > area.x + area.width) {
            return;
        }
        int w = Math.max(1, icon.getWidth(plot));
        g.drawImage(icon, px - w / 2, py, plot);
    }

    /**
     * @return the top pixel row for marker icons of height iconHeight, margin pixels above the
     *         plot area of plot
     */
    public static int getIconPy(Component plot, int iconHeight, int margin) {
        if (plot instanceof FlowHistoPlot) {
            // The icon top is never above the top of the component.
            return Math.max(0, ((FlowHistoPlot) plot).getPlotArea().y - iconHeight - margin);
        }
        return margin;
    }
}
