package com.melsato.analysis.gui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Wraps a component so that interaction with it can be blocked, for example while new data
 * loads. When disabled, a veil over the wrapped component swallows mouse and key input, shows a
 * wait cursor and greys the view. {@link #enable()} and {@link #disable()} switch the veil.
 */
public class CanDisableJComponent extends JComponent {
    /**
     * White at alpha 96 of 255, about 38 percent, so the view shows through greyed.
     */
    private static final Color VEIL = new Color(255, 255, 255, 96);

    private JComponent wrapped;
    private final Veil veil = new Veil();

    public CanDisableJComponent(JComponent wrapped) {
        this.wrapped = wrapped;
        setLayout(new FillLayout());
        // Hidden at first, so input reaches the wrapped component.
        veil.setVisible(false);
        // index 0 is on top
        add(veil);
        add(wrapped);
    }

    /** Lets input reach the wrapped component again. */
    @Override
    @SuppressWarnings("deprecation")
    public void enable() {
        super.enable();
        // Repaints only on a real change, so repeated calls cost nothing.
        if (veil.isVisible()) {
            veil.setVisible(false);
            repaint();
        }
    }

    /** Blocks input to the wrapped component until {@link #enable()}. */
    @Override
    @SuppressWarnings("deprecation")
    public void disable() {
        super.disable();
        if (!veil.isVisible()) {
            veil.setVisible(true);
            // Focus inside the wrapped component moves to the veil, so key input is swallowed.
            // Focus elsewhere is left alone.
            Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (focus != null && wrapped != null && SwingUtilities.isDescendingFrom(focus, wrapped)) {
                veil.requestFocusInWindow();
            }
            repaint();
        }
    }

    /**
     * Drops the wrapped component, so this wrapper no longer keeps it alive.
     */
    public void release() {
        if (wrapped != null) {
            // The veil stays; with no wrapped component FillLayout reports size 0.
            remove(wrapped);
            wrapped = null;
            revalidate();
            repaint();
        }
    }

    /**
     * Makes a transparent, focusable component with a wait cursor that swallows the mouse and key
     * input over it, so that while it is visible nothing below it gets that input.
     */
    public static void blockInput(JComponent c) {
        // Merely registering mouse listeners makes Swing deliver those events here instead of to
        // components below.
        MouseAdapter swallow = new MouseAdapter() {
        };
        c.addMouseListener(swallow);
        c.addMouseMotionListener(swallow);
        c.addMouseWheelListener(swallow);
        c.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // keyReleased is not consumed.
                e.consume();
            }

            @Override
            public void keyTyped(KeyEvent e) {
                e.consume();
            }
        });
        c.setFocusable(true);
        c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Not opaque, so the wrapped component is painted beneath and the translucent fill lies
        // over it.
        c.setOpaque(false);
    }

    /** The veil overlaps the wrapped component, so children must be painted in order. */
    @Override
    public boolean isOptimizedDrawingEnabled() {
        // Children overlap, so Swing must repaint the veil along with the wrapped component below
        // it.
        return false;
    }

    /** Transparent cover that takes the input while visible. */
    private static final class Veil extends JComponent {
        Veil() {
            blockInput(this);
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(VEIL);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /** Gives every child the whole area; sizes follow the wrapped component. */
    private final class FillLayout implements LayoutManager {
        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        public Dimension preferredLayoutSize(Container parent) {
            // Sizes come from the wrapped component only; the veil adds nothing.
            return wrapped == null ? new Dimension(0, 0) : withInsets(parent, wrapped.getPreferredSize());
        }

        public Dimension minimumLayoutSize(Container parent) {
            return wrapped == null ? new Dimension(0, 0) : withInsets(parent, wrapped.getMinimumSize());
        }

        private Dimension withInsets(Container parent, Dimension d) {
            java.awt.Insets in = parent.getInsets();
            return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
        }

        public void layoutContainer(Container parent) {
            java.awt.Insets in = parent.getInsets();
            int w = parent.getWidth() - in.left - in.right;
            int h = parent.getHeight() - in.top - in.bottom;
            for (Component c : parent.getComponents()) {
                // The veil and the wrapped component get identical bounds, so the veil covers it
                // exactly.
                c.setBounds(in.left, in.top, w, h);
            }
        }
    }
}
