package com.melsato.analysis.plot;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.analysis.FileFormat;
import com.melsato.analysis.WriteTSVable;
import com.melsato.analysis.gui.SaveDialog;
import com.melsato.analysis.gui.Writable;
import com.melsato.analysis.gui.util.Mcr;
import com.melsato.analysis.gui.util.MouseTrackable;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JScrollBar;

/**
 * Histogram of clumps: one {@link HistoDatable} per category, its bars stacked or side by side,
 * with an optional {@link OverlayLinePlot} on its own right axis. The mouse position can be shown
 * by a tracker, a click is passed to {@link #onClick(Rectangle)}, and dragging across the plot
 * zooms to the dragged x range. The data can be saved as text.
 */
public class HistoClumpPlot extends FlowHistoPlot implements MouseTrackable, WriteTSVable, Writable {
    private static final long serialVersionUID = 1L;

    private static final int RIGHT_AXIS_WIDTH = 44;
    private static final int SCROLL_RANGE = 1000;

    protected OverlayLinePlot overlay;
    /** Field separator of the tab-separated output. */
    protected String delimiter = "\t";
    /** Number of bar slots per category: 1 when stacked, else the most bars of any clump. */
    protected int maxCount = 1;
    /** Width of one bar slot in x units. */
    protected float dx2 = 1f;

    private boolean overlayOnTop;
    private String[] trackerLabels = new String[0];
    private final JScrollBar scrollerY = new JScrollBar(JScrollBar.VERTICAL);
    private boolean updatingScroller;
    private int dragStart = -1;
    private int dragEnd = -1;

    /**
     * @param clumps the clumps, or null
     * @param categoryX x value of every category, or null
     * @param categories label of every category, or null
     * @param mouseLabels tracker line prefixes, or null
     */
    public HistoClumpPlot(List<HistoDatable> clumps, float[] categoryX, String[] categories, String[] mouseLabels) {
        // With no layout manager, doLayout places the scroll bar. It stays hidden until the view
        // is zoomed in y.
        setLayout(null);
        scrollerY.setVisible(false);
        add(scrollerY);
        scrollerY.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                scrollY();
            }
        });
        if (categoryX != null && categories != null) {
            setCategories(categoryX, categories);
        }
        if (mouseLabels != null) {
            setMouseLabels(mouseLabels);
        }
        if (clumps != null) {
            setClumps(clumps);
        }
    }

    // ---------------------------------------------------------------- data

    /**
     * Shows the clumps and fits the view to them.
     */
    public void setClumps(List<HistoDatable> clumps) {
        histoDatas = new ArrayList<HistoDatable>(clumps);
        maxCount = 1;
        // Stacked bars share one slot. Side-by-side bars split each category by the clump with the
        // most bars.
        if (!stackFlag) {
            for (HistoDatable hd : histoDatas) {
                maxCount = Math.max(maxCount, hd.getNumBars());
            }
        }
        // With a spacing of 1 and at most 4 bars, each bar slot is 0.25 wide.
        dx2 = xAxis.getSpace() / maxCount;
        // The true limits must be recomputed before fit() uses them.
        calcSize();
        fit();
    }

    public List<HistoDatable> getClumps() {
        return Collections.unmodifiableList(histoDatas);
    }

    /**
     * @param x x value of every category, ascending and evenly spaced
     * @param labels label of every category
     */
    public void setCategories(float[] x, String[] labels) {
        xAxis.setCategories(x, labels);
        // The spacing comes from the first two values, or is 1 with fewer than two.
        xAxis.setSpace(x.length > 1 ? x[1] - x[0] : 1f);
        // maxCount is the one from the last setClumps, so the slot width follows the new spacing.
        dx2 = xAxis.getSpace() / maxCount;
    }

    /**
     * @param onTop whether the lines are drawn over the bars rather than under them
     */
    public void setOverlayPlot(OverlayLinePlot overlay, boolean onTop) {
        this.overlay = overlay;
        this.overlayOnTop = onTop;
        repaint();
    }

    public OverlayLinePlot getOverlayPlot() {
        return overlay;
    }

    @Override
    protected double barCenter(HistoDatable hd, int bar) {
        // Side by side, the bars fill the category from its left edge. A category at 5 with
        // spacing 1 and dx2 0.25 has bars at 4.625, 4.875, 5.125 and 5.375.
        return stackFlag ? hd.getBarX(bar) : hd.getBarX(bar) - xAxis.getSpace() / 2.0 + (bar + 0.5) * dx2;
    }

    @Override
    protected double barWidth() {
        return stackFlag ? xAxis.getSpace() : dx2;
    }

    // ---------------------------------------------------------------- limits

    /**
     * @return a copy of the current limits
     */
    public Mcr getCurLims() {
        double[] l = getLimits();
        return new Mcr(l[0], l[1], l[2], l[3]);
    }

    /**
     * Shows the given limits (they are copied).
     */
    public void setCurLimitsCopy(Mcr limits) {
        setLimits(limits.lx, limits.ux, limits.ly, limits.uy);
    }

    /**
     * Moves (and if need be shrinks) limits to lie inside the range of the data.
     */
    public void newlimsToTrue(Mcr limits) {
        // The clamp applies whatever the zoomPastTrue setting is. limits is changed in place.
        double[] t = getTrueLimits();
        double[] x = { limits.lx, limits.ux };
        double[] y = { limits.ly, limits.uy };
        clamp(x, t[0], t[1]);
        clamp(y, t[2], t[3]);
        limits.lx = x[0];
        limits.ux = x[1];
        limits.ly = y[0];
        limits.uy = y[1];
    }

    @Override
    protected void setLimits(double newLx, double newUx, double newLy, double newUy) {
        super.setLimits(newLx, newUx, newLy, newUy);
        // Every change of limits also updates the y scroll bar.
        updateScroller();
    }

    /** @return the scroll bar for the y range, shown while zoomed in y */
    public JScrollBar getScrollerY() {
        return scrollerY;
    }

    private void updateScroller() {
        double[] l = getLimits();
        double[] t = getTrueLimits();
        double range = t[3] - t[2];
        // The bar is shown only when the view is narrower than the data, with 0.1% tolerance for
        // rounding, and lies within it.
        boolean zoomed = l[3] - l[2] < range * 0.999 && l[2] >= t[2] && l[3] <= t[3];
        // setValues fires an adjustment event, and the flag stops scrollY from setting the limits
        // back.
        updatingScroller = true;
        if (zoomed) {
            int extent = (int) Math.round((l[3] - l[2]) / range * SCROLL_RANGE);
            // The value counts down from the top of the data. For data 0..100 and a view of
            // 60..80, the extent is 200 and the value 200.
            int value = (int) Math.round((t[3] - l[3]) / range * SCROLL_RANGE);
            scrollerY.setValues(value, extent, 0, SCROLL_RANGE);
        }
        scrollerY.setVisible(zoomed);
        updatingScroller = false;
    }

    private void scrollY() {
        if (updatingScroller) {
            return;
        }
        double[] l = getLimits();
        double[] t = getTrueLimits();
        double height = l[3] - l[2];
        // This reverses the mapping used in updateScroller.
        double upper = t[3] - scrollerY.getValue() * (t[3] - t[2]) / SCROLL_RANGE;
        // Calling super skips updateScroller, so the bar being dragged is not reset.
        super.setLimits(l[0], l[1], upper - height, upper);
    }

    @Override
    public void doLayout() {
        Rectangle area = getPlotArea();
        Insets in = getInsets();
        int w = scrollerY.getPreferredSize().width;
        // The scroll bar sits at the right edge, level with the plot area.
        scrollerY.setBounds(getWidth() - in.right - w, area.y, w, area.height);
    }

    @Override
    protected int getRightAxisWidth() {
        // Room for the scroll bar is always kept, even when it is hidden, so the area does not
        // jump when it appears.
        return (overlay != null ? RIGHT_AXIS_WIDTH : 0) + scrollerY.getPreferredSize().width;
    }

    // ---------------------------------------------------------------- painting

    /**
     * @return whether the plot is being printed, e.g. into an image, rather than shown; interactive
     *         markers are then left out
     */
    public boolean getSnapshotFlag() {
        return isPaintingForPrint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (overlay != null) {
            // The right axis is drawn after everything else and outside the clip of the plot area.
            paintRightAxis((Graphics2D) g, getPlotArea());
        }
    }

    @Override
    protected void paintExtras(Graphics2D g, Rectangle area, boolean overBars) {
        // The overlay is drawn in exactly one of the two passes.
        if (overlay != null && overBars == overlayOnTop) {
            overlay.paint(g, area, this);
        }
        if (overBars && dragStart >= 0 && dragEnd >= 0) {
            g.setColor(new Color(0, 0, 255, 48));
            g.fillRect(Math.min(dragStart, dragEnd), area.y, Math.abs(dragEnd - dragStart), area.height);
        }
    }

    private void paintRightAxis(Graphics2D g, Rectangle area) {
        FontMetrics fm = g.getFontMetrics();
        double maxY = overlay.getMaxY();
        double step = niceStep(maxY / Math.max(1, area.height / (2 * fm.getHeight())));
        if (overlay.getRightAxis().isIntAxis()) {
            // An integer axis gets a whole step of at least 1.
            step = Math.max(1, Math.ceil(step));
        }
        int x = area.x + area.width;
        g.setColor(getForeground());
        for (double v = 0; v <= maxY + step * 1e-6; v += step) {
            int py = area.y + area.height - (int) Math.round(v / maxY * area.height);
            g.drawLine(x, py, x + 4, py);
            g.drawString(dfmt.format(v), x + 6, py + fm.getAscent() / 2);
        }
        String label = overlay.getRightAxis().getLabel();
        g.drawString(label, Math.max(0, x + RIGHT_AXIS_WIDTH - fm.stringWidth(label)), area.y - 2);
    }

    /**
     * Writes the range of visible categories ("first-last / count") at the top right of the plot.
     */
    public void paintXLimits(Graphics g) {
        int count = xAxis.getCategoryCount();
        if (count == 0) {
            return;
        }
        Rectangle area = getPlotArea();
        // The indices are clamped to the categories and shown 1-based.
        int first = Math.max(0, xAxis.p2category(area.x)) + 1;
        int last = Math.min(count - 1, xAxis.p2category(area.x + area.width)) + 1;
        String text = first + "-" + last + " / " + count;
        g.setColor(getForeground());
        FontMetrics fm = g.getFontMetrics();
        g.drawString(text, area.x + area.width - fm.stringWidth(text) - 2, area.y + fm.getAscent() + 1);
    }

    // ---------------------------------------------------------------- mouse

    /**
     * Makes clicks call {@link #onClick(Rectangle)} and drags zoom to the dragged x range.
     */
    public void addMouseListeners() {
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The box is 5x5, centred on the click.
                onClick(new Rectangle(e.getX() - 2, e.getY() - 2, 5, 5));
            }

            @Override
            public void mousePressed(MouseEvent e) {
                dragStart = e.getX();
                // The end is reset on press so that a click does not zoom to an old drag.
                dragEnd = -1;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                dragEnd = e.getX();
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Drags of 4 px or less are not zoomed. The y range is kept.
                if (dragStart >= 0 && dragEnd >= 0 && Math.abs(dragEnd - dragStart) > 4) {
                    double[] l = getLimits();
                    double from = p2x(Math.min(dragStart, dragEnd));
                    double to = p2x(Math.max(dragStart, dragEnd));
                    setLimits(from, to, l[2], l[3]);
                }
                dragStart = -1;
                dragEnd = -1;
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /**
     * Called when the plot is clicked; does nothing here.
     *
     * @param mouseBox a small box around the click
     */
    public void onClick(Rectangle mouseBox) {
    }

    // ---------------------------------------------------------------- tracker

    /**
     * @param labels the prefix of every tracker line
     */
    public void setMouseLabels(String[] labels) {
        // The copy keeps later changes to the caller's array out of the tracker.
        trackerLabels = labels == null ? new String[0] : labels.clone();
    }

    @Override
    public int getNLines() {
        return trackerLabels.length;
    }

    @Override
    public String getPrefix(int nline) {
        return nline >= 0 && nline < trackerLabels.length ? trackerLabels[nline] : "";
    }

    /**
     * Line 0 is the category under the mouse, line n the height of bar n-1 of its clump.
     */
    @Override
    public String p2s(int nline, int px, int py) {
        int index = xAxis.p2category(px);
        // Category i is shown by clump i, so the index must also fit the clumps.
        if (index < 0 || index >= histoDatas.size()) {
            return "";
        }
        if (nline == 0) {
            return xAxis.getCategory(index);
        }
        HistoDatable hd = histoDatas.get(index);
        // Lines past the clump's last bar are empty.
        return nline - 1 < hd.getNumBars() ? dfmt.format(hd.getBarHeight(nline - 1)) : "";
    }

    // ---------------------------------------------------------------- output

    /**
     * Writes a header line and one line per clump, separated by {@link #delimiter}.
     */
    @Override
    public void writeTSV(PrintWriter output) throws IOException {
        writeHeaders(output);
        for (int i = 0; i < histoDatas.size(); i++) {
            writeTSVLine(histoDatas.get(i), i, xAxis, output);
            // Each field already ends with the delimiter, so every line has a trailing one.
            output.println();
        }
    }

    /**
     * Writes comma-separated text if CSV was chosen, else tab-separated text.
     */
    @Override
    public void write(InjectableParameters ip) throws IOException {
        if (SaveDialog.getFileFormat(ip.getPluginType()) == FileFormat.CSV) {
            CSVWriter csv = new CSVWriter(ip.getPrintWriter());
            writeHeaders(csv);
            writeData(csv);
            // The writer is flushed but not closed, so the underlying writer stays open.
            csv.flush();
        } else {
            writeTSV(ip.getPrintWriter());
        }
    }

    /** Writes the tracker prefixes as column names. */
    protected void writeHeaders(PrintWriter opw) {
        for (int i = 0; i < getNLines(); i++) {
            // The header also ends with a delimiter, matching the data lines.
            opw.print(getPrefix(i) + delimiter);
        }
        opw.println();
    }

    protected void writeHeaders(CSVWriter csvwriter) {
        String[] names = new String[getNLines()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getPrefix(i);
        }
        csvwriter.writeNext(names);
    }

    protected void writeData(CSVWriter csvwriter) {
        for (int i = 0; i < histoDatas.size(); i++) {
            writeTSVLine(histoDatas.get(i), i, xAxis, csvwriter);
        }
    }

    /**
     * Writes the category (or x value) and the bar heights of one clump, each followed by the
     * delimiter; the caller ends the line.
     */
    protected void writeTSVLine(HistoDatable hd, int line, HorizCategoryAxis cataxis, PrintWriter opw) {
        for (String field : lineFields(hd, line, cataxis)) {
            opw.print(field + delimiter);
        }
    }

    protected void writeTSVLine(HistoDatable hd, int line, HorizCategoryAxis cataxis, CSVWriter csvwriter) {
        List<String> fields = lineFields(hd, line, cataxis);
        csvwriter.writeNext(fields.toArray(new String[fields.size()]));
    }

    private List<String> lineFields(HistoDatable hd, int line, HorizCategoryAxis cataxis) {
        List<String> fields = new ArrayList<String>();
        // Without an axis, the first bar's x is written, or the line index if the clump has no
        // bars.
        fields.add(cataxis != null ? cataxis.getCategory(line) : dfmt.format(hd.getNumBars() > 0 ? hd.getBarX(0) : line));
        for (int b = 0; b < hd.getNumBars(); b++) {
            fields.add(dfmt.format(hd.getBarHeight(b)));
        }
        return fields;
    }
}
