package com.melsato.analysis;

import com.melsato.analysis.wells.WellFlowgram;

/**
 * Aligns two flowgrams flow by flow, so that their plots line up. Flows can only be paired when
 * they have the same nucleotide; where one flowgram has a flow the other lacks, an empty padding
 * flow ({@link WellFlowgram#PAD_FLOW}) is inserted into the other. The alignment minimizes the sum
 * of signal differences of paired flows plus a cost for every padded flow.
 */
public class FlowgramAlign {
    /** Cost of padding a flow, added to the signal of the flow left unpaired. */
    private static final float PAD_COST = 0.5f;

    /**
     * Move codes recorded per cell of the cost table, read back when tracing from cell [n][m].
     */
    private static final byte PAIR = 0;
    private static final byte PAD_B = 1; // flow of A against a padding flow
    private static final byte PAD_A = 2; // padding flow against a flow of B

    private final SffWellFlowgram alignedA;
    private final SffWellFlowgram alignedB;
    /** 1-based aligned flow number of each flow of A. */
    private final int[] alignedFlowOfA;

    /**
     * @param a the first flowgram (a read)
     * @param b the second flowgram (an ideal reference)
     * @param freeEndPads whether flows of a before the first or after the last flow of b cost
     *        nothing, so that b is placed inside a
     */
    public FlowgramAlign(SffWellFlowgram a, SffWellFlowgram b, boolean freeEndPads) {
        int n = a.getNumFlows();
        int m = b.getNumFlows();
        // cost[i][j] is the least cost of aligning the first i flows of a with the first j flows
        // of b; row 0 and column 0 hold the all-padding prefixes.
        float[][] cost = new float[n + 1][m + 1];
        byte[][] move = new byte[n + 1][m + 1];
        for (int i = 1; i <= n; i++) {
            // Without free end pads, two leading flows of a with signals 1.0 and 0.2 cost 1.5 +
            // 0.7 = 2.2; with them, b may start at any flow of a at no cost.
            cost[i][0] = freeEndPads ? 0f : cost[i - 1][0] + padCost(a, i - 1);
            move[i][0] = PAD_B;
        }
        for (int j = 1; j <= m; j++) {
            // Flows of b are never free, so every flow of b costs something unless it is paired.
            cost[0][j] = cost[0][j - 1] + padCost(b, j - 1);
            move[0][j] = PAD_A;
        }
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                // Flows of a after the last flow of b are free too.
                boolean lastCol = freeEndPads && j == m;
                // Ties favour pairing (<=) over padding, and padding a flow of a over padding a
                // flow of b (padding b is replaced only when strictly cheaper).
                float best = cost[i - 1][j] + (lastCol ? 0f : padCost(a, i - 1));
                byte bestMove = PAD_B;
                float padA = cost[i][j - 1] + padCost(b, j - 1);
                if (padA < best) {
                    best = padA;
                    bestMove = PAD_A;
                }
                // Only flows with the same nucleotide may be paired; otherwise one side must be
                // padded.
                if (a.getFlowChar(i - 1) == b.getFlowChar(j - 1)) {
                    float pair = cost[i - 1][j - 1] + Math.abs(a.getFlowgramSignal(i - 1) - b.getFlowgramSignal(j - 1));
                    if (pair <= best) {
                        best = pair;
                        bestMove = PAIR;
                    }
                }
                cost[i][j] = best;
                move[i][j] = bestMove;
            }
        }

        // Trace back from the end, collecting the columns in reverse.
        int maxLength = n + m;
        char[] charsA = new char[maxLength];
        char[] charsB = new char[maxLength];
        float[] signalsA = new float[maxLength];
        float[] signalsB = new float[maxLength];
        int[] columnOfA = new int[n];
        int k = maxLength;
        int i = n;
        int j = m;
        // Every step lowers i or j, and row 0 and column 0 only move towards [0][0], so the walk
        // always ends there.
        while (i > 0 || j > 0) {
            k--;
            byte step = move[i][j];
            if (step == PAIR || step == PAD_B) {
                i--;
                charsA[k] = a.getFlowChar(i);
                signalsA[k] = a.getFlowgramSignal(i);
                columnOfA[i] = k;
            } else {
                charsA[k] = WellFlowgram.PAD_FLOW;
            }
            if (step == PAIR || step == PAD_A) {
                j--;
                charsB[k] = b.getFlowChar(j);
                signalsB[k] = b.getFlowgramSignal(j);
            } else {
                charsB[k] = WellFlowgram.PAD_FLOW;
            }
        }
        int length = maxLength - k;
        alignedA = a.withFlows(new String(charsA, k, length), slice(signalsA, k, length));
        alignedB = b.withFlows(new String(charsB, k, length), slice(signalsB, k, length));
        alignedFlowOfA = new int[n];
        for (int f = 0; f < n; f++) {
            // Columns are shifted to start at 1; if k is 4 and flow 0 of a sits in column 4, it
            // becomes aligned flow 1.
            alignedFlowOfA[f] = columnOfA[f] - k + 1;
        }
    }

    private static float padCost(WellFlowgram fg, int flow) {
        // Leaving a flow unpaired costs 0.5 plus its absolute signal; a signal of 1.2 costs 1.7,
        // so strong flows are costly to skip.
        return PAD_COST + Math.abs(fg.getFlowgramSignal(flow));
    }

    private static float[] slice(float[] values, int from, int length) {
        float[] result = new float[length];
        System.arraycopy(values, from, result, 0, length);
        return result;
    }

    /**
     * @return the first flowgram with padding flows inserted
     */
    public SffWellFlowgram getAlignedA() {
        return alignedA;
    }

    /**
     * @return the second flowgram with padding flows inserted
     */
    public SffWellFlowgram getAlignedB() {
        return alignedB;
    }

    /**
     * @param flowNumInA 1-based flow number in the first flowgram
     * @return the 1-based number of that flow in the aligned first flowgram; numbers outside the
     *         flowgram are clamped to its first or last flow
     */
    public int findAlignedAFlow(int flowNumInA) {
        if (alignedFlowOfA.length == 0) {
            // An empty first flowgram has no aligned flows, so 1 is returned for any input.
            return 1;
        }
        // With three flows, 0 maps to index 0 and 10 maps to index 2.
        int index = Math.max(1, Math.min(alignedFlowOfA.length, flowNumInA)) - 1;
        return alignedFlowOfA[index];
    }
}
