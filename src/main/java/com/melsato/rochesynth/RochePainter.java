/*
 * Paints the flat skin. Border hooks draw a one-pixel rectangle through one of two helpers:
 * outline reacts to the disabled and focused state bits, while frame is always grey. Fill hooks
 * use either fixed constants or a colour looked up in the painted region's style through color.
 * Everything the painter needs comes from the SynthContext and arguments of each call, and it
 * keeps no changing fields. Hooks not overridden keep SynthPainter's empty behaviour, so those
 * areas get nothing drawn here.
 */
package com.melsato.rochesynth;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.SwingConstants;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

/**
 * The painter of {@link SynthLookAndFeelRoche}: flat outlines and fills, drawn without images.
 * Fill colours come from the style of the region being painted, so the Synth file sets them per
 * region and state; outlines are grey, or the style's focus colour when the component has focus.
 * Backgrounds of opaque components are filled by Synth itself.
 */
public final class RochePainter extends SynthPainter {

    private static final Color BORDER = new Color(0x8C9BAB);
    private static final Color DISABLED_BORDER = new Color(0xC3CBD4);
    private static final Color THUMB = new Color(0xAEBBC9);
    private static final Color THUMB_ACTIVE = new Color(0x8C9BAB);
    private static final Color DIVIDER = new Color(0xD3DAE2);
    /**
     * Component name compared in paintLabelBorder to tell table header cells apart from all other
     * labels.
     */
    private static final String TABLE_HEADER_RENDERER = "TableHeader.renderer";

    public RochePainter() {
    }

    /**
     * True when any bit of state is set in the component's state, so passing MOUSE_OVER | PRESSED
     * tests for either one.
     */
    private static boolean is(final SynthContext context, final int state) {
        return (context.getComponentState() & state) != 0;
    }

    /**
     * Looks the colour up in the style of the region being painted, together with the context's
     * state, so the Synth file can give each state its own colour.
     */
    private static Color color(final SynthContext context, final ColorType type) {
        return context.getStyle().getColor(context, type);
    }

    /** Outline of a field or button: focus colour when focused, pale when disabled. */
    private static void outline(final SynthContext context, final Graphics g, final int x, final int y, final int w,
            final int h) {
        // Disabled is tested before focused, so a disabled component that still holds focus is
        // drawn pale rather than in the focus colour.
        if (is(context, SynthConstants.DISABLED)) {
            g.setColor(DISABLED_BORDER);
        } else if (is(context, SynthConstants.FOCUSED)) {
            g.setColor(color(context, ColorType.FOCUS));
        } else {
            g.setColor(BORDER);
        }
        // drawRect covers w + 1 by h + 1 pixels, so subtracting one keeps the line inside the
        // given area; with x = 0 and w = 20 the sides land on columns 0 and 19.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Outline that ignores the focus. */
    private static void frame(final Graphics g, final int x, final int y, final int w, final int h) {
        g.setColor(BORDER);
        g.drawRect(x, y, w - 1, h - 1);
    }

    @Override
    public void paintButtonBorder(final SynthContext context, final Graphics g, final int x, final int y, final int w,
            final int h) {
        outline(context, g, x, y, w, h);
    }

    @Override
    public void paintToggleButtonBorder(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h) {
        outline(context, g, x, y, w, h);
    }

    @Override
    public void paintArrowButtonBorder(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h) {
        frame(g, x, y, w, h);
    }

    @Override
    public void paintArrowButtonForeground(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h, final int direction) {
        // Half-width of the triangle is a quarter of the smaller side, but at least 3; a 16 by 20
        // button gives 4, and a 10 by 10 button gives 10 / 4 = 2, raised to 3.
        final int size = Math.max(3, Math.min(w, h) / 4);
        final int cx = x + w / 2;
        final int cy = y + h / 2;
        final int[] xs;
        final int[] ys;
        // Each case puts a base 2 * size + 1 pixels long on one side of the centre and the tip on
        // the other; for NORTH with cx = 8, cy = 10 and size = 4 the points are (4,12), (13,12)
        // and (8,7).
        switch (direction) {
            case SwingConstants.NORTH:
                xs = new int[] {cx - size, cx + size + 1, cx};
                ys = new int[] {cy + size / 2, cy + size / 2, cy - size / 2 - 1};
                break;
            case SwingConstants.WEST:
                xs = new int[] {cx + size / 2, cx + size / 2, cx - size / 2 - 1};
                ys = new int[] {cy - size, cy + size + 1, cy};
                break;
            case SwingConstants.EAST:
                xs = new int[] {cx - size / 2, cx - size / 2, cx + size / 2 + 1};
                ys = new int[] {cy - size, cy + size + 1, cy};
                break;
            // Any direction other than NORTH, WEST or EAST draws a downward triangle.
            default: // SOUTH
                xs = new int[] {cx - size, cx + size + 1, cx};
                ys = new int[] {cy - size / 2, cy - size / 2, cy + size / 2 + 1};
                break;
        }
        // The colour is set before create so that the copy inherits it.
        g.setColor(color(context, ColorType.FOREGROUND));
        // Antialiasing is switched on in a copy, so the hint does not stay on the caller's
        // Graphics; the copy is disposed once the triangle is filled.
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.fillPolygon(xs, ys, 3);
        g2.dispose();
    }

    @Override
    public void paintComboBoxBorder(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h) {
        outline(context, g, x, y, w, h);
    }

    @Override
    public void paintTextFieldBorder(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h) {
        outline(context, g, x, y, w, h);
    }

    @Override
    public void paintFormattedTextFieldBorder(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h) {
        outline(context, g, x, y, w, h);
    }

    @Override
    public void paintPasswordFieldBorder(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h) {
        outline(context, g, x, y, w, h);
    }

    @Override
    public void paintScrollPaneBorder(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h) {
        frame(g, x, y, w, h);
    }

    @Override
    public void paintScrollBarThumbBackground(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h, final int orientation) {
        // The thumb is inset by 2 pixels on every side, so a 16-pixel-wide thumb area shows a
        // 12-pixel fill.
        g.setColor(is(context, SynthConstants.MOUSE_OVER | SynthConstants.PRESSED) ? THUMB_ACTIVE : THUMB);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    @Override
    public void paintProgressBarBorder(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h) {
        frame(g, x, y, w, h);
    }

    @Override
    public void paintProgressBarForeground(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h, final int orientation) {
        // Fills the whole rectangle it is given in the style's focus colour, the same colour
        // focused outlines use.
        g.setColor(color(context, ColorType.FOCUS));
        g.fillRect(x, y, w, h);
    }

    @Override
    public void paintSeparatorForeground(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h, final int orientation) {
        g.setColor(BORDER);
        if (orientation == SwingConstants.VERTICAL) {
            // The line runs through the middle column, x + w / 2, for example x + 2 for width 4,
            // and ends on the last pixel row, y + h - 1.
            g.drawLine(x + w / 2, y, x + w / 2, y + h - 1);
        } else {
            g.drawLine(x, y + h / 2, x + w - 1, y + h / 2);
        }
    }

    @Override
    public void paintSplitPaneDividerBackground(final SynthContext context, final Graphics g, final int x,
            final int y, final int w, final int h) {
        g.setColor(DIVIDER);
        g.fillRect(x, y, w, h);
    }

    @Override
    public void paintTabbedPaneTabBackground(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h, final int tabIndex) {
        // The colour comes from the tab's state, so the Synth file can give selected or hovered
        // tabs another fill.
        g.setColor(color(context, ColorType.BACKGROUND));
        g.fillRect(x, y, w, h);
    }

    @Override
    public void paintTabbedPaneTabBorder(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h, final int tabIndex) {
        frame(g, x, y, w, h);
    }

    @Override
    public void paintTabbedPaneContentBorder(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h) {
        frame(g, x, y, w, h);
    }

    @Override
    public void paintTableHeaderBorder(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h) {
        g.setColor(BORDER);
        // Only a bottom line is drawn here; the lines between columns come from paintLabelBorder.
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    /** Only the cells of table headers get a border: a line at their right. */
    @Override
    public void paintLabelBorder(final SynthContext context, final Graphics g, final int x, final int y, final int w,
            final int h) {
        // The constant is the receiver of equals, so a label whose name is null simply gets no
        // border.
        if (TABLE_HEADER_RENDERER.equals(context.getComponent().getName())) {
            g.setColor(BORDER);
            // Each cell draws only its right edge, so neighbouring header cells are divided by a
            // single line.
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        }
    }

    @Override
    public void paintTreeCellBackground(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h) {
        // Unselected cells are left unpainted, so whatever lies beneath them shows through.
        if (is(context, SynthConstants.SELECTED)) {
            g.setColor(color(context, ColorType.TEXT_BACKGROUND));
            g.fillRect(x, y, w, h);
        }
    }

    @Override
    public void paintToolTipBorder(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h) {
        frame(g, x, y, w, h);
    }

    @Override
    public void paintPopupMenuBorder(final SynthContext context, final Graphics g, final int x, final int y,
            final int w, final int h) {
        frame(g, x, y, w, h);
    }
}
