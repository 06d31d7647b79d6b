package com.melsato.analysis.wells;

/**
 * The flowgram of one well of a PicoTiterPlate: one signal per nucleotide flow, with the
 * nucleotide of each flow. A flow with the character 'P' is a padding flow, inserted to line up
 * two flowgrams; it carries no signal.
 */
public class WellFlowgram implements Cloneable {
    /** Labels of the flow characters: the four nucleotides, then the padding flow. */
    public static final String[] FLOW_LABELS = { "T", "A", "C", "G", "P" };

    /** Flow character of a padding flow. */
    public static final char PAD_FLOW = 'P';

    private int region;
    private int x;
    private int y;
    private float keyNormalization;
    private String flowChars;
    private float[] signals;

    /**
     * @param region the PicoTiterPlate region
     * @param x well x coordinate
     * @param y well y coordinate
     * @param status filter status (not kept: nothing reads it)
     * @param keyNormalization divisor turning the stored signals into base counts (1 if the
     *        signals are normalized already)
     * @param numFlows number of flows used from flowChars and signals
     * @param flowChars nucleotide of each flow
     * @param signals signal of each flow
     */
    public WellFlowgram(int region, int x, int y, WellStatus status, float keyNormalization, int numFlows,
            String flowChars, float[] signals) {
        this.region = region;
        this.x = x;
        this.y = y;
        // A zero divisor is replaced by 1 so that getFlowgramSignal never divides by zero.
        this.keyNormalization = keyNormalization == 0f ? 1f : keyNormalization;
        // substring throws if numFlows exceeds the flowChars length. Signals shorter than numFlows
        // are padded with zeros. Both end up numFlows long, so the check in setFlows passes.
        setFlows(flowChars.substring(0, numFlows), copyOf(signals, numFlows));
    }

    /**
     * Replaces the flows; the arrays are kept, not copied.
     */
    protected final void setFlows(String flowChars, float[] signals) {
        // The flow characters and signals must be parallel, one signal per flow.
        if (flowChars.length() != signals.length) {
            throw new IllegalArgumentException(flowChars.length() + " flow characters but " + signals.length + " signals");
        }
        this.flowChars = flowChars;
        this.signals = signals;
    }

    protected final void setLocation(int region, int x, int y) {
        this.region = region;
        this.x = x;
        this.y = y;
    }

    public int getRegion() {
        return region;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getNumFlows() {
        // This equals the flowChars length, which setFlows enforces.
        return signals.length;
    }

    /**
     * @return the nucleotide of every flow, one character per flow
     */
    public String getFlowChars() {
        return flowChars;
    }

    public char getFlowChar(int flow) {
        return flowChars.charAt(flow);
    }

    /**
     * @return the normalized signal of a flow (about the number of bases incorporated)
     */
    public float getFlowgramSignal(int flow) {
        return signals[flow] / keyNormalization;
    }

    /**
     * @return the largest normalized signal, or 0 for an empty flowgram
     */
    public float getMaxFlowgramSignal() {
        // Starting at 0 means a flowgram whose signals are all negative also gives 0.
        float max = 0f;
        for (int i = 0; i < signals.length; i++) {
            max = Math.max(max, getFlowgramSignal(i));
        }
        return max;
    }

    /**
     * @return a deep copy
     */
    @Override
    public Object clone() {
        try {
            WellFlowgram copy = (WellFlowgram) super.clone();
            // The signals are copied so the clone and the original do not share them. flowChars is
            // an immutable String and may be shared.
            copy.signals = signals.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    protected static float[] copyOf(float[] values, int length) {
        float[] copy = new float[length];
        // A shorter source leaves the tail at 0, and a longer one is cut off. For example, 3
        // values with length 5 gives two trailing zeros.
        System.arraycopy(values, 0, copy, 0, Math.min(length, values.length));
        return copy;
    }
}
