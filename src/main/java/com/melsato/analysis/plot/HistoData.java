package com.melsato.analysis.plot;

import java.awt.Color;

/**
 * Mutable histogram data: a fixed number of bars, each with an x position, a height, a label and
 * an optional colour.
 */
public class HistoData implements HistoDatable {
    private final float[] x;
    private final float[] heights;
    private final String[] labels;
    private final Color[] colors;

    /**
     * Every bar starts at x 0, height 0, with no label and no colour until setBar is called. A
     * negative numBars throws NegativeArraySizeException.
     */
    public HistoData(int numBars) {
        x = new float[numBars];
        heights = new float[numBars];
        labels = new String[numBars];
        colors = new Color[numBars];
    }

    /**
     * Sets every value of a bar; its colour is cleared.
     */
    public void setBar(int which, float barX, float height, String label) {
        x[which] = barX;
        heights[which] = height;
        labels[which] = label;
        // The colour is reset here, so setBarColor must come after setBar or its colour is lost.
        colors[which] = null;
    }

    @Override
    public int getNumBars() {
        return x.length;
    }

    @Override
    public float getBarX(int which) {
        return x[which];
    }

    @Override
    public float getBarHeight(int which) {
        return heights[which];
    }

    /**
     * @return the label of the bar, e.g. its flow nucleotide
     */
    public String getBarLabel(int which) {
        return labels[which];
    }

    @Override
    public Color getBarColor(int which) {
        return colors[which];
    }

    public void setBarColor(int which, Color color) {
        colors[which] = color;
    }

    @Override
    public float getMinX() {
        // With no bars the loop leaves Float.MAX_VALUE, so the return below gives 0 instead.
        float min = Float.MAX_VALUE;
        for (float v : x) {
            min = Math.min(min, v);
        }
        return x.length == 0 ? 0f : min;
    }

    @Override
    public float getMaxX() {
        // The start is -Float.MAX_VALUE, not Float.MIN_VALUE, which is the smallest positive
        // float.
        float max = -Float.MAX_VALUE;
        for (float v : x) {
            max = Math.max(max, v);
        }
        return x.length == 0 ? 0f : max;
    }

    @Override
    public float getMaxHeight() {
        // Starting at 0 means heights that are all negative give 0.
        float max = 0f;
        for (float h : heights) {
            max = Math.max(max, h);
        }
        return max;
    }

    @Override
    public float getSumHeight() {
        float sum = 0f;
        for (float h : heights) {
            sum += h;
        }
        return sum;
    }
}
