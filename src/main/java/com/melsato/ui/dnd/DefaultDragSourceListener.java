package com.melsato.ui.dnd;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceMotionListener;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Drag source listener that shows a drag image under the cursor while a drag started with
 * {@link #dragStarted(Container, Image, DragSource, Transferable)} moves over the window it came
 * from. The image is painted on the window's glass pane, which is put back when the drag ends.
 */
public class DefaultDragSourceListener extends DragSourceAdapter {

    /** Where the image is drawn relative to the cursor. */
    private static final int OFFSET_X = 12;
    private static final int OFFSET_Y = 4;

    private RootPaneContainer window;
    private Component savedGlassPane;
    private boolean savedGlassPaneVisible;
    private GhostPane ghost;
    private DragSource ghostSource;
    private DragSourceMotionListener motionListener;

    public DefaultDragSourceListener() {
    }

    /**
     * Starts showing the drag image in the top-level container (a frame or dialog) until the drag
     * ends. Nothing is shown without an image or a root pane container.
     */
    public void dragStarted(Container topLevel, Image dragImage, DragSource source, Transferable transferable) {
        // Clears a drag that started earlier and did not end, so its glass pane and motion
        // listener do not stay behind.
        removeGhost();
        // Without a root pane container, an image or a source, nothing is shown. Earlier state is
        // already cleared.
        if (!(topLevel instanceof RootPaneContainer) || dragImage == null || source == null) {
            return;
        }
        window = (RootPaneContainer) topLevel;
        // The window's own glass pane and its visibility are kept, to be put back when the drag
        // ends.
        savedGlassPane = window.getGlassPane();
        savedGlassPaneVisible = savedGlassPane != null && savedGlassPane.isVisible();
        ghost = new GhostPane(dragImage);
        window.setGlassPane(ghost);
        ghost.setVisible(true);
        ghostSource = source;
        motionListener = new DragSourceMotionListener() {
            @Override
            public void dragMouseMoved(DragSourceDragEvent e) {
                if (ghost != null) {
                    Point p = e.getLocation();
                    // Drag locations come in screen coordinates, but the ghost paints in its own.
                    SwingUtilities.convertPointFromScreen(p, ghost);
                    ghost.moveTo(p);
                }
            }
        };
        // Stays registered on the source until removeGhost takes it off.
        source.addDragSourceMotionListener(motionListener);
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent e) {
        // Runs for a completed or a cancelled drop, putting the window's glass pane back.
        removeGhost();
    }

    private void removeGhost() {
        if (ghostSource != null && motionListener != null) {
            ghostSource.removeDragSourceMotionListener(motionListener);
        }
        // window is set only together with ghost, so ghost is not null here.
        if (window != null) {
            ghost.setVisible(false);
            if (savedGlassPane != null) {
                window.setGlassPane(savedGlassPane);
                savedGlassPane.setVisible(savedGlassPaneVisible);
            }
            // The repaint clears the last drawn image from the window.
            window.getRootPane().repaint();
        }
        window = null;
        savedGlassPane = null;
        ghost = null;
        ghostSource = null;
        motionListener = null;
    }

    /** Transparent glass pane painting the image at the cursor; it takes no mouse events. */
    private static final class GhostPane extends JComponent {
        private static final long serialVersionUID = 1L;
        private final Image image;
        private Point location;

        GhostPane(Image image) {
            this.image = image;
            setOpaque(false);
        }

        void moveTo(Point point) {
            Point old = location;
            location = point;
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            if (old != null) {
                // Repaints both the old and the new image area, so the image leaves no trail while
                // moving.
                repaint(old.x + OFFSET_X, old.y + OFFSET_Y, w, h);
            }
            repaint(point.x + OFFSET_X, point.y + OFFSET_Y, w, h);
        }

        @Override
        public boolean contains(int x, int y) {
            // Contains no point, so mouse events reach the components below it during the drag.
            return false;
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (location == null) {
                return;
            }
            // Paints on a copy of the graphics, so the changed composite does not affect later
            // painting.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                // The image is drawn 60% opaque.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
                g2.drawImage(image, location.x + OFFSET_X, location.y + OFFSET_Y, null);
            } finally {
                g2.dispose();
            }
        }
    }
}
