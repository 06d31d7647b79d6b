package com.melsato.analysis.gui.util;

import javax.swing.JPanel;

/**
 * Builds the parts shared by the analysis tabs and adds them to the tab's panel.
 */
public final class TabElements {

    private TabElements() {
    }

    /**
     * Makes an options panel laid out by a {@link TableLayout} and adds it to parent.
     */
    public static JPanel makeOptions(JPanel parent, String constraint) {
        // Children of the options panel must be added with a TableLayoutConstraint. TableLayout
        // refuses anything else.
        JPanel options = new JPanel(new TableLayout());
        options.setName("style:RocheWorkingArea");
        parent.add(options, constraint);
        return options;
    }

    /**
     * Makes a tracker that follows the mouse over source and adds it to parent.
     *
     * @param anchor a SwingConstants compass direction for the text alignment
     */
    public static MouseTracker makeTracker(MouseTrackable source, int anchor, JPanel parent, String constraint) {
        MouseTracker tracker = new MouseTracker(source, anchor);
        // Registers the tracker on source so that it follows the mouse there.
        tracker.addListeners(source);
        parent.add(tracker, constraint);
        return tracker;
    }
}
