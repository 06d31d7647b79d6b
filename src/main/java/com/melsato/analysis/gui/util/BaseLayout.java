package com.melsato.analysis.gui.util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

/**
 * The LayoutManager2 part shared by the layouts here: preferred and minimum size come from one
 * computation, there is no maximum, alignment is centred and nothing is cached.
 */
abstract class BaseLayout implements LayoutManager2 {

    /** @return the size the parent needs, from the preferred or the minimum sizes of its children */
    protected abstract Dimension layoutSize(Container parent, boolean preferred);

    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    public Dimension maximumLayoutSize(Container target) {
        // No upper bound, so the parent may grow freely.
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Centred alignment on both axes for containers that align their children.
     */
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
        // nothing cached
    }
}
