package com.melsato.analysis.gui.wells;

import com.melsato.analysis.plot.FlowHistoPlot;
import com.melsato.analysis.plot.HistoData;
import com.melsato.analysis.plot.HistoLegend;
import com.melsato.analysis.wells.WellFlowgram;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Three stacked flowgram plots: a reference, a read, and their difference. The first two share one
 * y scale. An options panel can be added with the constraint "OPTIONS"; it is shown at the right.
 */
public class TriFlowgram extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Index 0 is the reference, 1 the read and 2 the difference.
     */
    private static final int PLOTS = 3;

    private final Flowgram[] sets = new Flowgram[PLOTS];
    private final JLabel header = new JLabel(" ");
    private final Component owner;
    private String stemName;
    private String comparison = "";

    /**
     * @param stemName name of the read shown, or null
     * @param data the data first shown in the reference plot
     * @param owner the component holding this one
     * @param locComments project lines shown as the tool tip of the header
     * @param showLegend whether a legend of the flow colours is shown
     * @param flowLabels the flow nucleotides that get a colour
     * @param flowNums flow numbers of data's flows, see {@link Flowgram#makeHistoData}
     * @param barColors bar colour of each of flowLabels
     * @param lineColors axis label colour of each of flowLabels
     * @param reference the reference flowgram; its highest signal sets the initial y scale
     */
    public TriFlowgram(String stemName, HistoData data, Component owner, String[] locComments, boolean showLegend,
            String[] flowLabels, int[] flowNums, Color[] barColors, Color[] lineColors, WellFlowgram reference) {
        super(new BorderLayout());
        this.owner = owner;
        JPanel north = new JPanel(new BorderLayout());
        north.setOpaque(false);
        north.add(header, BorderLayout.WEST);
        if (showLegend) {
            north.add(new HistoLegend(null, flowLabels, barColors, null, true), BorderLayout.EAST);
        }
        if (locComments != null && locComments.length > 0) {
            // The project lines are joined into HTML as they are, one per line of the tool tip.
            header.setToolTipText("<html>" + String.join("<br>", locComments) + "</html>");
        }
        add(north, BorderLayout.NORTH);
        // GridLayout gives the three plots equal heights with a 4-pixel gap.
        JPanel plots = new JPanel(new GridLayout(PLOTS, 1, 0, 4));
        plots.setOpaque(false);
        for (int i = 0; i < PLOTS; i++) {
            sets[i] = new Flowgram(flowLabels, barColors, lineColors);
            plots.add(sets[i]);
        }
        add(plots, BorderLayout.CENTER);
        if (data != null) {
            // Only the reference plot gets initial data.
            sets[0].getPlot().setData(data, true);
        }
        // The y scale is fixed only for a positive highest signal, rounded up to a whole number
        // (3.2 gives 4). Index 0 also sets plot 1.
        if (reference != null && reference.getMaxFlowgramSignal() > 0) {
            setSpecificYLimits(0, (float) Math.ceil(reference.getMaxFlowgramSignal()));
        }
        // This also sets the header text, using the comparison, which starts empty.
        setStemName(stemName);
    }

    /** Places a component added with the constraint "OPTIONS" at the right side. */
    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        // "OPTIONS" maps to the east side. Any other constraint goes to BorderLayout unchanged.
        super.addImpl(comp, "OPTIONS".equals(constraints) ? BorderLayout.EAST : constraints, index);
    }

    /**
     * Shows options at the right side, unless they are there already.
     */
    public void addOptions(JPanel options) {
        // Panels already here are left in place. A panel held by another container is moved, since
        // Swing takes a component from its old parent when it is added.
        if (options.getParent() != this) {
            add(options, BorderLayout.EAST);
        }
        revalidate();
    }

    /**
     * Gives every plot the standard look: the owner's background and horizontal grid lines.
     */
    public void resetPlotStyle() {
        // Uses the owner's background when there is an owner, otherwise this panel's own.
        Color background = owner != null ? owner.getBackground() : getBackground();
        for (Flowgram set : sets) {
            set.setBackground(background);
            set.getPlot().setBackground(Color.WHITE);
            set.getPlot().setGridLines(true, false);
        }
    }

    /**
     * @param stemName name of the read shown, or null
     */
    public void setStemName(String stemName) {
        this.stemName = stemName;
        updateHeader();
    }

    private void updateHeader() {
        // Two spaces separate the name from the comparison. For example, "A12" and "vs ref" give
        // "A12  vs ref".
        String text = (stemName == null ? "" : stemName) + (comparison.isEmpty() ? "" : "  " + comparison);
        // A single space keeps the header's height when the text is empty.
        header.setText(text.isEmpty() ? " " : text);
    }

    public FlowHistoPlot getPlot(int i) {
        return sets[i].getPlot();
    }

    public Flowgram getSet(int i) {
        return sets[i];
    }

    /**
     * Fixes the y range of a plot to 0..max. The reference and read plots (0 and 1) share their
     * scale, so setting either sets both.
     */
    public void setSpecificYLimits(int plotIndex, float max) {
        // Any index other than 2 sets the shared scale of plots 0 and 1.
        if (plotIndex == 2) {
            sets[2].getPlot().setFixedYLimits(0, max);
        } else {
            sets[0].getPlot().setFixedYLimits(0, max);
            sets[1].getPlot().setFixedYLimits(0, max);
        }
    }

    /**
     * Fixes the y range of the difference plot to -limit..limit.
     */
    public void setThirdLimits(double limit) {
        // The range is symmetric around zero because differences can be negative.
        sets[2].getPlot().setFixedYLimits(-limit, limit);
    }

    /**
     * @param titles titles of the three plots, then a short name of the comparison
     */
    public void setYTitles(String[] titles) {
        // With fewer than three titles, the remaining plots keep their titles. A null array
        // throws.
        for (int i = 0; i < PLOTS && i < titles.length; i++) {
            sets[i].setTitle(titles[i]);
        }
        // A fourth element, when present and not null, is the comparison. Otherwise the comparison
        // is cleared.
        comparison = titles.length > PLOTS && titles[PLOTS] != null ? titles[PLOTS] : "";
        updateHeader();
    }
}
