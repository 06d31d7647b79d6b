package com.melsato.analysis.gui.wells;

import com.melsato.analysis.plot.FlowHistoPlot;
import com.melsato.analysis.plot.HistoData;
import com.melsato.analysis.wells.WellFlowgram;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One flowgram plot with its title: a bar per flow, coloured by the flow's nucleotide.
 */
public class Flowgram extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JLabel title = new JLabel(" ");
    private final FlowHistoPlot plot = new FlowHistoPlot();

    /**
     * @param flowLabels the flow nucleotides that get a colour
     * @param barColors bar colour of each of flowLabels
     * @param labelColors axis label colour of each of flowLabels
     */
    public Flowgram(String[] flowLabels, Color[] barColors, Color[] labelColors) {
        super(new BorderLayout());
        add(title, BorderLayout.NORTH);
        add(plot, BorderLayout.CENTER);
        plot.setCategoryColors(flowLabels, barColors, labelColors);
    }

    public FlowHistoPlot getPlot() {
        return plot;
    }

    public void setTitle(String text) {
        title.setText(text == null || text.isEmpty() ? " " : text);
    }

    /**
     * Makes the histogram data of a flowgram: one bar per flow, labelled with the flow's
     * nucleotide.
     *
     * @param reuse data to fill again if it has as many bars as wfg has flows, else null
     * @param wfg the flowgram
     * @param categoryLabelsOut receives the label of every flow
     * @param flowNumsOut receives, for every flow, its number among the flows that are not padding
     *        (0 for a padding flow); filled as far as its length allows
     * @param whichPlot 0 for the signals, 1 for the signals rounded to whole bases
     * @param xStep distance between two flows on the x axis
     */
    public static HistoData makeHistoData(HistoData reuse, WellFlowgram wfg, List<String> categoryLabelsOut,
            int[] flowNumsOut, int whichPlot, int xStep) {
        int n = wfg.getNumFlows();
        // The data is reused only when its bar count matches. Otherwise new data is made and reuse
        // is left untouched.
        HistoData data = (reuse != null && reuse.getNumBars() == n) ? reuse : new HistoData(n);
        int flowNum = 0;
        for (int i = 0; i < n; i++) {
            char c = wfg.getFlowChar(i);
            // Padding flows still get a bar but do not advance the numbering. For example, flows
            // T, pad, A give numbers 1, 0, 2.
            boolean pad = c == WellFlowgram.PAD_FLOW;
            if (!pad) {
                flowNum++;
            }
            String label = String.valueOf(c);
            float signal = wfg.getFlowgramSignal(i);
            // The x position counts padding flows as well. Plot 1 rounds the signal to whole bases
            // with Math.round.
            data.setBar(i, i * (float) xStep, whichPlot == 1 ? Math.round(signal) : signal, label);
            if (categoryLabelsOut != null) {
                // Labels are appended, not replaced, so an empty list receives exactly n labels.
                categoryLabelsOut.add(label);
            }
            // A shorter array is filled only as far as it reaches, without an exception.
            if (flowNumsOut != null && i < flowNumsOut.length) {
                flowNumsOut[i] = pad ? 0 : flowNum;
            }
        }
        return data;
    }
}
