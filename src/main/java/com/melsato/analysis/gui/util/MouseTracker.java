package com.melsato.analysis.gui.util;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A panel of text lines describing what lies under the mouse. Each {@link MouseTrackable} given
 * to {@link #addListeners} fills line i with {@code getPrefix(i) + p2s(i, x, y)} while the mouse
 * moves over it. A trackable may change a line's prefix from inside p2s through
 * {@link #setPrefix}.
 */
public class MouseTracker extends JPanel implements Finalizable {
    /**
     * lines and prefixes always have the same length, because ensureLines is the only place either
     * list grows.
     */
    private final List<JLabel> lines = new ArrayList<JLabel>();
    private final List<String> prefixes = new ArrayList<String>();
    private final int alignment;
    /** Widest preferred width so far, so the panel does not jitter as the text changes. */
    private int widest = 0;
    /**
     * Volatile, because finalize() may run on a different thread from the mouse listeners.
     */
    private volatile boolean finalized = false;

    /**
     * @param source the first source; its prefixes label the lines until the mouse moves
     * @param anchor a SwingConstants compass direction; the west and east ones align the text left
     *               or right, the others centre it
     */
    public MouseTracker(MouseTrackable source, int anchor) {
        // Zero rows and one column stack any number of lines vertically.
        super(new GridLayout(0, 1));
        setName("style:RocheWorkingArea");
        // Not opaque, so the parent's background shows through.
        setOpaque(false);
        this.alignment = toAlignment(anchor);
        if (source != null) {
            ensureLines(source.getNLines());
            for (int i = 0; i < source.getNLines(); i++) {
                prefixes.set(i, nonNull(source.getPrefix(i)));
            }
            // Shows the prefixes with empty values before the mouse first moves.
            clearValues();
        }
    }

    private static int toAlignment(int anchor) {
        switch (anchor) {
            case SwingConstants.WEST:
            case SwingConstants.NORTH_WEST:
            case SwingConstants.SOUTH_WEST:
                return SwingConstants.LEFT;
            case SwingConstants.EAST:
            case SwingConstants.NORTH_EAST:
            case SwingConstants.SOUTH_EAST:
                return SwingConstants.RIGHT;
            default:
                return SwingConstants.CENTER;
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Listens to the mouse over source and shows its lines as the mouse moves; the lines keep
     * their prefixes with empty values once the mouse leaves.
     */
    public void addListeners(final MouseTrackable source) {
        if (source == null) {
            return;
        }
        MouseAdapter adapter = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                track(source, e.getX(), e.getY());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                track(source, e.getX(), e.getY());
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Ignored after finalize(), since the listeners stay attached to their sources.
                if (!finalized) {
                    clearValues();
                }
            }
        };
        source.addMouseListener(adapter);
        source.addMouseMotionListener(adapter);
    }

    /**
     * Sets the label of line nline; used by trackables whose labels depend on the mouse position.
     */
    public void setPrefix(int nline, String prefix) {
        // A negative line is ignored. A line beyond the current count is created first.
        if (finalized || nline < 0) {
            return;
        }
        ensureLines(nline + 1);
        prefixes.set(nline, nonNull(prefix));
    }

    private void track(MouseTrackable source, int x, int y) {
        if (finalized) {
            return;
        }
        int n = source.getNLines();
        ensureLines(n);
        // Lines beyond this source's count, left over from a source with more lines, are blanked.
        for (int i = 0; i < lines.size(); i++) {
            if (i < n) {
                // p2s may replace the prefix, so it runs before the prefix is read
                prefixes.set(i, nonNull(source.getPrefix(i)));
                String value = nonNull(source.p2s(i, x, y));
                lines.get(i).setText(prefixes.get(i) + value);
            } else {
                // A single space rather than an empty string keeps the label at text height.
                lines.get(i).setText(" ");
            }
        }
        revalidateIfWider();
    }

    private void clearValues() {
        for (int i = 0; i < lines.size(); i++) {
            String p = prefixes.get(i);
            lines.get(i).setText(p.length() == 0 ? " " : p);
        }
        revalidateIfWider();
    }

    private void ensureLines(int n) {
        boolean added = false;
        while (lines.size() < n) {
            JLabel label = new JLabel(" ", alignment);
            lines.add(label);
            prefixes.add("");
            add(label);
            added = true;
        }
        if (added) {
            // Revalidates only when labels were actually added.
            revalidate();
        }
    }

    private void revalidateIfWider() {
        // Uses super's size, because this class's getPreferredSize already returns the widest
        // width and would never compare larger.
        int w = super.getPreferredSize().width;
        if (w > widest) {
            widest = w;
            revalidate();
        }
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // An explicit preferred size wins and leaves widest unchanged.
        if (isPreferredSizeSet()) {
            return d;
        }
        // The width only grows. After widths 120, 180 and 150, the panel stays 180 wide, while the
        // height follows the current content.
        widest = Math.max(widest, d.width);
        return new Dimension(widest, d.height);
    }

    /**
     * Stops tracking. The listeners stay on the sources but do nothing from now on. Safe to call
     * more than once, and from the finalizer thread (it touches no Swing state).
     */
    @Override
    public void finalize() {
        finalized = true;
    }
}
