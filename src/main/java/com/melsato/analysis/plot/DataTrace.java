package com.melsato.analysis.plot;

import java.awt.Color;

/**
 * One line series of an {@link OverlayLinePlot}: points (x[i], y[i]) drawn in one colour.
 */
public class DataTrace {
    public final Color color;
    public final float[] x;
    public final float[] y;

    /** The label is not kept: nothing reads it. */
    public DataTrace(Color color, String label, float[] x, float[] y) {
        if (x.length != y.length) {
            throw new IllegalArgumentException(x.length + " x values but " + y.length + " y values");
        }
        this.color = color;
        // The arrays are kept, not copied, so later changes to them by the caller change this
        // trace.
        this.x = x;
        this.y = y;
    }

    /**
     * @return the largest y value, or 0 if there is none above 0
     */
    public float getMaxY() {
        // Starting at 0 makes an empty or all-negative trace report 0, so the result is never
        // below 0.
        float max = 0f;
        for (float v : y) {
            max = Math.max(max, v);
        }
        return max;
    }
}
