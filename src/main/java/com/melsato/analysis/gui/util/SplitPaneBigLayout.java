package com.melsato.analysis.gui.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Layout of an analysis tab: the main view (constraint {@code "SPLITPANE"}) takes all the room
 * right of a side column. The side column holds, from the top, the options
 * ({@code "OPTIONS"}), the mouse tracker ({@code "TRACKER"}) and the legend ({@code "LEGEND"}).
 * Toolboxes are added without a constraint and registered with {@link #addToolbox}: they sit in
 * a narrow strip between the side column and the main view, each level with the top of the
 * component it serves, and follow that component as it moves (for example with a split pane
 * divider).
 */
public class SplitPaneBigLayout extends BaseLayout {
    public static final String SPLITPANE = "SPLITPANE";
    public static final String OPTIONS = "OPTIONS";
    public static final String TRACKER = "TRACKER";
    public static final String LEGEND = "LEGEND";

    private static final int GAP = 4;

    private Component splitPane;
    private Component options;
    private Component tracker;
    private Component legend;

    /**
     * Parallel lists indexed by toolbox number, always grown together so they stay the same
     * length. Any slot may be null.
     */
    private final List<JPanel> toolboxes = new ArrayList<JPanel>();
    private final List<Component> anchors = new ArrayList<Component>();
    private final AnchorListener anchorListener = new AnchorListener();
    /** Where the last layout put the toolbox strip. */
    private int toolX;
    private int toolW;

    /**
     * Registers toolbox number index, which must already have been added to the container, and
     * the component it belongs beside. A later call with the same index replaces the earlier one;
     * a null toolbox leaves the slot empty.
     */
    public void addToolbox(int index, JPanel toolbox, Component anchor) {
        // Pads both lists with empty slots until index is valid. For example, index 2 on empty
        // lists adds three slots.
        while (toolboxes.size() <= index) {
            toolboxes.add(null);
            anchors.add(null);
        }
        Component old = anchors.get(index);
        toolboxes.set(index, toolbox);
        anchors.set(index, anchor);
        // A single listener instance serves every anchor, so it is removed from the old anchor
        // only when no other slot still uses that anchor.
        if (old != null && old != anchor && !anchors.contains(old)) {
            old.removeComponentListener(anchorListener);
            old.removeHierarchyBoundsListener(anchorListener);
        }
        if (anchor != null) {
            // remove first so the listener is registered once
            anchor.removeComponentListener(anchorListener);
            anchor.removeHierarchyBoundsListener(anchorListener);
            anchor.addComponentListener(anchorListener);
            anchor.addHierarchyBoundsListener(anchorListener);
        }
        // Revalidating makes the container lay out the strip again with the new toolbox.
        if (toolbox != null && toolbox.getParent() != null) {
            toolbox.getParent().revalidate();
        }
    }

    /**
     * A null constraint marks a toolbox. It is only placed once registered through addToolbox.
     */
    public void addLayoutComponent(Component comp, Object constraint) {
        if (constraint == null) {
            return; // a toolbox, placed once registered through addToolbox
        }
        if (!(constraint instanceof String)) {
            throw new IllegalArgumentException("SplitPaneBigLayout needs a String constraint, not " + constraint);
        }
        addLayoutComponent((String) constraint, comp);
    }

    public void addLayoutComponent(String name, Component comp) {
        // A null name is ignored, like a null constraint.
        if (name == null) {
            return;
        }
        if (SPLITPANE.equals(name)) {
            splitPane = comp;
        } else if (OPTIONS.equals(name)) {
            options = comp;
        } else if (TRACKER.equals(name)) {
            tracker = comp;
        } else if (LEGEND.equals(name)) {
            legend = comp;
        } else {
            throw new IllegalArgumentException("Unknown SplitPaneBigLayout constraint " + name);
        }
    }

    public void removeLayoutComponent(Component comp) {
        if (comp == splitPane) {
            splitPane = null;
        } else if (comp == options) {
            options = null;
        } else if (comp == tracker) {
            tracker = null;
        } else if (comp == legend) {
            legend = null;
        } else {
            // Only the toolbox slot is cleared. Its anchor entry stays until addToolbox reuses
            // that index.
            int i = toolboxes.indexOf(comp);
            if (i >= 0) {
                toolboxes.set(i, null);
            }
        }
    }

    private Component[] sideComponents() {
        // The order here is the top-to-bottom order of the side column.
        return new Component[] {options, tracker, legend};
    }

    private static boolean shown(Component c) {
        return c != null && c.isVisible();
    }

    private int sideWidth(boolean preferred) {
        int w = 0;
        for (Component c : sideComponents()) {
            if (shown(c)) {
                w = Math.max(w, size(c, preferred).width);
            }
        }
        return w;
    }

    private int toolWidth() {
        int w = 0;
        for (JPanel t : toolboxes) {
            if (shown(t)) {
                w = Math.max(w, t.getPreferredSize().width);
            }
        }
        return w;
    }

    private static Dimension size(Component c, boolean preferred) {
        return preferred ? c.getPreferredSize() : c.getMinimumSize();
    }

    @Override
    protected Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            int sideW = sideWidth(preferred);
            int toolsW = toolWidth();
            int sideH = 0;
            for (Component c : sideComponents()) {
                if (shown(c)) {
                    // Each shown component adds its height plus GAP, so the total includes a
                    // trailing GAP. For example, heights 100 and 50 give 158.
                    sideH += size(c, preferred).height + GAP;
                }
            }
            int toolH = 0;
            for (JPanel t : toolboxes) {
                if (shown(t)) {
                    toolH += t.getPreferredSize().height + GAP;
                }
            }
            Dimension main = shown(splitPane) ? size(splitPane, preferred) : new Dimension(0, 0);
            Insets in = parent.getInsets();
            // An empty column or strip takes no gap either. For example, side 120, no tools and
            // main 400 give 524.
            int w = (sideW > 0 ? sideW + GAP : 0) + (toolsW > 0 ? toolsW + GAP : 0) + main.width;
            // The height is the tallest of the main view, the side column and the toolbox stack.
            int h = Math.max(main.height, Math.max(sideH, toolH));
            return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
        }
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            int x = in.left;
            int top = in.top;
            int height = parent.getHeight() - in.top - in.bottom;

            int sideW = sideWidth(true);
            if (sideW > 0) {
                int y = top;
                for (Component c : sideComponents()) {
                    if (shown(c)) {
                        // Each side component gets its preferred height, clipped to what is left
                        // of the container. Components below the bottom get height 0.
                        int h = Math.min(c.getPreferredSize().height, Math.max(0, top + height - y));
                        c.setBounds(x, y, sideW, h);
                        y += h + GAP;
                    }
                }
                x += sideW + GAP;
            }
            // Stored so that placeToolboxes can run from the anchor listener without a full
            // layout.
            toolW = toolWidth();
            toolX = x;
            if (toolW > 0) {
                x += toolW + GAP;
            }
            if (shown(splitPane)) {
                // The main view takes the remaining width, never negative, and the full height.
                splitPane.setBounds(x, top, Math.max(0, parent.getWidth() - in.right - x), height);
            }
            placeToolboxes(parent);
        }
    }

    /**
     * Puts each toolbox level with its anchor's top, below the previous toolbox.
     */
    private void placeToolboxes(Container parent) {
        int minY = parent.getInsets().top;
        for (int i = 0; i < toolboxes.size(); i++) {
            JPanel t = toolboxes.get(i);
            // Toolboxes that are hidden or belong to another container are skipped.
            if (!shown(t) || t.getParent() != parent) {
                continue;
            }
            int y = minY;
            Component anchor = anchors.get(i);
            // convertPoint gives coordinates in parent only for an anchor inside parent. Any other
            // anchor sends the toolbox to the top, below the previous one.
            if (anchor != null && anchor.getParent() != null
                    && SwingUtilities.isDescendingFrom(anchor, parent)) {
                Point p = SwingUtilities.convertPoint(anchor.getParent(), anchor.getLocation(), parent);
                // A toolbox never starts above the previous toolbox's bottom plus GAP, so
                // toolboxes never overlap even when their anchors are close together.
                y = Math.max(minY, p.y);
            }
            Dimension d = t.getPreferredSize();
            // The toolbox width is capped at the strip width found by the last layout.
            t.setBounds(toolX, y, Math.min(d.width, toolW), d.height);
            minY = y + d.height + GAP;
        }
    }

    /**
     * Moves the toolboxes when an anchor, or anything holding it, moves or changes size.
     */
    private final class AnchorListener extends HierarchyBoundsAdapter implements java.awt.event.ComponentListener {
        /**
         * The container is found through the first toolbox that has a parent. If that container
         * now uses another layout, nothing is moved.
         */
        private void update() {
            Container parent = null;
            for (JPanel t : toolboxes) {
                if (t != null && t.getParent() != null) {
                    parent = t.getParent();
                    break;
                }
            }
            if (parent == null || parent.getLayout() != SplitPaneBigLayout.this) {
                return;
            }
            synchronized (parent.getTreeLock()) {
                placeToolboxes(parent);
            }
            // Repaints so both the old and the new toolbox positions are redrawn.
            parent.repaint();
        }

        @Override
        public void ancestorMoved(HierarchyEvent e) {
            update();
        }

        @Override
        public void ancestorResized(HierarchyEvent e) {
            update();
        }

        public void componentResized(ComponentEvent e) {
            update();
        }

        public void componentMoved(ComponentEvent e) {
            update();
        }

        public void componentShown(ComponentEvent e) {
            update();
        }

        public void componentHidden(ComponentEvent e) {
            update();
        }
    }
}
