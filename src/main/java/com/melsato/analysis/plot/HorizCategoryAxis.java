package com.melsato.analysis.plot;

import com.melsato.analysis.gui.util.Mcr;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

/**
 * Horizontal axis of a plot whose x values are categories: category i sits at x value
 * categoryX[i], is space wide and is labelled categories[i]. The owning plot tells the axis its
 * pixel mapping before painting, so the axis can also map pixels back to categories.
 */
public class HorizCategoryAxis {
    private float[] categoryX = new float[0];
    private String[] categories = new String[0];
    private float space = 1f;
    private boolean allOrNothingLabels;
    private int minLabelSpacing = 4;
    private Font tickFont;
    private final Map<String, Color> labelColors = new HashMap<String, Color>();

    // Pixel mapping, set by the plot.
    private int left;
    private int width = 1;
    private double lx;
    private double ux = 1;

    /**
     * @param x the x value of every category, ascending
     * @param labels the label of every category
     */
    public void setCategories(float[] x, String[] labels) {
        // Null becomes an empty array. The arrays are cloned, so the caller's later changes do not
        // show.
        categoryX = x == null ? new float[0] : x.clone();
        categories = labels == null ? new String[0] : labels.clone();
    }

    public int getCategoryCount() {
        // When the lengths differ, only the shorter count is used.
        return Math.min(categoryX.length, categories.length);
    }

    public float getCategoryX(int index) {
        return categoryX[index];
    }

    /**
     * @return the label of a category, or "" outside the categories
     */
    public String getCategory(int index) {
        return (index < 0 || index >= getCategoryCount() || categories[index] == null) ? "" : categories[index];
    }

    /**
     * @param space the width of one category in x units
     */
    public void setSpace(float space) {
        // A space of zero or less is ignored and the previous value, initially 1, is kept.
        if (space > 0f) {
            this.space = space;
        }
    }

    public float getSpace() {
        return space;
    }

    /**
     * @param allOrNothing when the labels do not all fit, draw none (true) or every n-th (false)
     */
    public void setAllOrNothingLabels(boolean allOrNothing) {
        this.allOrNothingLabels = allOrNothing;
    }

    /**
     * @param pixels smallest gap between two labels
     */
    public void setMinLabelSpacing(int pixels) {
        this.minLabelSpacing = pixels;
    }

    public int getMinLabelSpacing() {
        return minLabelSpacing;
    }

    public void setTickFont(Font font) {
        this.tickFont = font;
    }

    public Font getTickFont() {
        return tickFont;
    }

    /**
     * Colours the labels equal to one of labels; other labels keep the default colour.
     */
    public void setLabelColors(String[] labels, Color[] colors) {
        labelColors.clear();
        // Pairs beyond the shorter array are dropped, and a repeated label keeps its last colour.
        for (int i = 0; labels != null && colors != null && i < labels.length && i < colors.length; i++) {
            labelColors.put(labels[i], colors[i]);
        }
    }

    /** Sets the pixel mapping: x value lx is at pixel left, ux at left + width. */
    void setMapping(int left, int width, double lx, double ux) {
        this.left = left;
        // Width is at least 1 and ux is always above lx, so p2x and x2p never divide by zero. For
        // example, ux <= lx becomes lx + 1.
        this.width = Math.max(1, width);
        this.lx = lx;
        this.ux = ux > lx ? ux : lx + 1;
    }

    private double p2x(int px) {
        // The mapping is linear. For example, with left 50, width 200, lx 0 and ux 10, pixel 150
        // maps to x 5.
        return lx + (px - left) * (ux - lx) / width;
    }

    private int x2p(double x) {
        return left + (int) Math.round((x - lx) * width / (ux - lx));
    }

    /**
     * @return the index of the category under pixel px; -1 left of the first category, the
     *         category count right of the last one
     */
    public int p2category(int px) {
        int count = getCategoryCount();
        double x = p2x(px);
        // A pixel more than half a space beyond the first or last category is outside. This relies
        // on categoryX being ascending.
        if (count == 0 || x < categoryX[0] - space / 2) {
            return -1;
        }
        if (x > categoryX[count - 1] + space / 2) {
            return count;
        }
        // The scan finds the nearest category; on a tie the lower index wins.
        int best = 0;
        for (int i = 1; i < count; i++) {
            if (Math.abs(categoryX[i] - x) < Math.abs(categoryX[best] - x)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Narrows the x limits to the categories lying wholly inside them. Limits holding no whole
     * category are left unchanged.
     */
    public void toJustVisibleLabels(Mcr limits) {
        double newLx = Double.NaN;
        double newUx = Double.NaN;
        for (int i = 0; i < getCategoryCount(); i++) {
            double from = categoryX[i] - space / 2.0;
            double to = categoryX[i] + space / 2.0;
            // The 1e-6 tolerance lets a category lying exactly on a limit count despite rounding.
            if (from >= limits.lx - 1e-6 && to <= limits.ux + 1e-6) {
                if (Double.isNaN(newLx)) {
                    // The first match sets lx and the last match sets ux, which assumes ascending
                    // x values.
                    newLx = from;
                }
                newUx = to;
            }
        }
        if (!Double.isNaN(newLx)) {
            limits.lx = newLx;
            limits.ux = newUx;
        }
    }

    /**
     * @return the width of the widest label, in pixels
     */
    int getMaxLabelWidth(FontMetrics fm) {
        int max = 0;
        for (int i = 0; i < getCategoryCount(); i++) {
            max = Math.max(max, fm.stringWidth(getCategory(i)));
        }
        return max;
    }

    /**
     * Draws the labels of the visible categories with their tops at pixel y.
     */
    void paint(Graphics g, int y, Color defaultColor) {
        Font oldFont = g.getFont();
        if (tickFont != null) {
            g.setFont(tickFont);
        }
        FontMetrics fm = g.getFontMetrics();
        // The range is clamped to valid indices. With no categories, last is -1 and nothing is
        // drawn.
        int first = Math.max(0, p2category(left));
        int last = Math.min(getCategoryCount() - 1, p2category(left + width));
        double pixelsPerCategory = space * width / (ux - lx);
        // Step is how many categories one label needs. For example, a 30 px label plus 4 px
        // spacing over 12 px per category gives ceil(34 / 12) = 3, so every third label is drawn.
        int step = Math.max(1, (int) Math.ceil((getMaxLabelWidth(fm) + minLabelSpacing) / Math.max(1e-6, pixelsPerCategory)));
        // With all-or-nothing set and a step above 1, no label is drawn.
        if (step == 1 || !allOrNothingLabels) {
            for (int i = first; i <= last; i += step) {
                String label = getCategory(i);
                Color color = labelColors.get(label);
                g.setColor(color != null ? color : defaultColor);
                // Each label is centred on its category x.
                g.drawString(label, x2p(categoryX[i]) - fm.stringWidth(label) / 2, y + fm.getAscent());
            }
        }
        g.setFont(oldFont);
    }
}
