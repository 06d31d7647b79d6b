package com.melsato.analysis.gui.util;

import java.awt.Dimension;

import javax.swing.Box;

/**
 * An invisible component of fixed size, used to leave a gap between components.
 */
public class BorderSpacer extends Box.Filler {

    public BorderSpacer(int width, int height) {
        // Equal minimum, preferred and maximum sizes, so layouts can neither stretch nor shrink
        // the gap.
        super(new Dimension(width, height), new Dimension(width, height), new Dimension(width, height));
    }
}
