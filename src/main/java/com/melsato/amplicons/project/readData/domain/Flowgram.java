/*
 * Holds per-flow signal data for one read, indexed by flow position. Raw intensities become
 * signals by dividing by the key average. Several signal arrays can be summed with addSignals and
 * then divided by their count with averageSignals. The counter numOfAddedSignals links setSignals,
 * addSignals and averageSignals, so the call order decides the final average.
 */
package com.melsato.amplicons.project.readData.domain;

/**
 * Flowgram is the raw per-flow signal data of 454 sequencing technology.
 */
public class Flowgram {

    /**
     * The flow order fixed at construction; it sets the length of the intensity and signal arrays.
     */
    private final char[] flows;
    /**
     * Starts as the same array as flows; only getStepName reads it, and setActualFlows can replace
     * it.
     */
    private char[] actualFlows;
    private float[] intensities = new float[0];
    private float[] signals = new float[0];
    private float keyAverage = 0;
    private float x = 0;
    private float y = 0;
    /**
     * Both default to -1, unlike x and y, which default to 0.
     */
    private float x2 = -1;
    private float y2 = -1;
    /**
     * Divisor used by averageSignals; setSignals resets it to 1 and each addSignals adds its
     * weight.
     */
    private int numOfAddedSignals = 0;
    private int invalidPoint = 0;

    public Flowgram(char[] flows) {
        this.flows = flows;
        this.actualFlows = flows;
        intensities = new float[flows.length];
        signals = new float[flows.length];
    }

    public final char[] getFlows() {
        return flows;
    }

    public final char getFlow(int index) {
        // An index past the end returns 'N', but a negative index still throws.
        if (flows != null && index < flows.length) {
            return flows[index];
        }

        return 'N';
    }

    /**
     * Labels are 1-based, so a 'T' at index 0 becomes "1 T". Entries whose flow character is not
     * P, A, C, T or G stay null in the returned array.
     */
    public final String[] getStepName() {
        String[] stepName = new String[actualFlows.length];
        for (int i = 0; i < actualFlows.length; i++) {
            if (actualFlows[i] == 'P' || actualFlows[i] == 'A' || actualFlows[i] == 'C' || actualFlows[i] == 'T' || actualFlows[i] == 'G') {
                stepName[i] = (i + 1) + " " + actualFlows[i];
            }
        }
        return stepName;
    }

    public final void setActualFlows(char[] actualFlows) {
        this.actualFlows = actualFlows;
    }

    public final float[] getIntensities() {
        return intensities;
    }

    public final void setIntensities(float[] intensities) {
        this.intensities = intensities;
    }

    public final float[] getSignals() {
        return signals;
    }

    public final float getSignal(int index) {
        if (signals != null && index < signals.length) {
            return signals[index];
        }

        return Float.NaN;
    }

    public final void setSignalsFromIntensity() {
        for (int i = 0; i < intensities.length; i++) {
            // Call setKeyAverage with a nonzero value first; with the default 0, float division
            // gives infinities or NaN. The signals array must be at least as long as intensities.
            signals[i] = intensities[i] / keyAverage;
        }
    }

    public final void setSignals(float[] signals) {
        this.signals = signals;
        // A directly set array counts as one contribution, so a later addSignals followed by
        // averageSignals gives the mean over all of them.
        this.numOfAddedSignals = 1;
    }

    public final float getX() {
        return x;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final float getY() {
        return y;
    }

    public final void setY(float y) {
        this.y = y;
    }

    public final float getKeyAverage() {
        return keyAverage;
    }

    public final void setKeyAverage(float keyAverage) {
        this.keyAverage = keyAverage;
    }

    public final void addSignals(float[] addSignals, float addKeyAverage) {
        addSignals(addSignals, addKeyAverage, 1);
    }

    public final void addSignals(float[] addSignals, float addKeyAverage, int numOfSignals) {
        if (addSignals != null) {
            // Only flows present in both arrays are added; extra trailing values on either side
            // are ignored.
            int minNumFlows = flows.length < addSignals.length ? flows.length : addSignals.length;
            for (int i = 0; i < minNumFlows; i++) {
                // Each value is normalised by its own key average and weighted by numOfSignals.
                // For example, 2.0 with a key average of 0.5 and a weight of 3 adds 12 to the sum.
                signals[i] += addSignals[i] / addKeyAverage * numOfSignals;
            }
        }
        // The accumulated signals are already normalised, so the key average becomes 1.
        setKeyAverage(1);
        numOfAddedSignals += numOfSignals;
    }

    public final void averageSignals() {
        // For example, setSignals then addSignals with weight 1 gives a count of 2, and each flow
        // becomes the mean of the two arrays. Nothing happens while the count is 0.
        if (numOfAddedSignals > 0) {
            for (int i = 0; i < flows.length; i++) {
                signals[i] /= numOfAddedSignals;
            }
        }
    }

    public final float getX2() {
        return x2;
    }

    public final void setX2(float x2) {
        this.x2 = x2;
    }

    public final float getY2() {
        return y2;
    }

    public final void setY2(float y2) {
        this.y2 = y2;
    }

    public final int getNumOfAddedSignals() {
        return numOfAddedSignals;
    }

    public final int getInvalidPoint() {
        return invalidPoint;
    }

    public final void setInvalidPoint(int invalidPoint) {
        this.invalidPoint = invalidPoint;
    }
}
