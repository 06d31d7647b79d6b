/*
 * Starts drags of tabs from the pane's own mouse events and exports the pressed tab's component. A
 * left press records the tab under the cursor. Once the mouse has moved beyond the platform drag
 * threshold, exportAsDrag is called, and it asks createTransferable to wrap that tab. pressedTab
 * is shared between the mouse listener and createTransferable and is reset on release and when the
 * export is done. TabbedPaneDropTargetListener on the same pane performs the move.
 */
package com.melsato.ui.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Lets the tabs of a tabbed pane be dragged: a drag starting on a tab exports that tab's
 * component (flavor {@link #TAB_FLAVOR}, local to this VM). A {@link TabbedPaneDropTargetListener}
 * on the pane moves the tab where it is dropped.
 */
public class TabbedPaneTransferHandler extends TransferHandler {

    private static final long serialVersionUID = 1L;

    /** The component of the dragged tab. */
    static final DataFlavor TAB_FLAVOR =
            new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + Component.class.getName(), "Tab");

    private final JTabbedPane pane;
    /**
     * -1 means no tab press is pending, so no drag can start.
     */
    private int pressedTab = -1;
    private Point pressedPoint;

    public TabbedPaneTransferHandler(JTabbedPane pane) {
        this.pane = pane;
        MouseAdapter dragStarter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                pressedPoint = e.getPoint();
                // Presses with other buttons store -1, so only left drags move tabs; the press
                // point is kept either way.
                pressedTab = SwingUtilities.isLeftMouseButton(e) ? tabAt(e.getPoint()) : -1;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                pressedTab = -1;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (pressedTab < 0 || pressedPoint == null) {
                    return;
                }
                // With a threshold of 5 pixels, a move of 3 pixels does nothing and a move of 6
                // starts the drag.
                if (e.getPoint().distance(pressedPoint) > DragSource.getDragThreshold()) {
                    exportAsDrag(TabbedPaneTransferHandler.this.pane, e, MOVE);
                    // Clearing the point keeps later drag events of the same press from starting a
                    // second export.
                    pressedPoint = null;
                }
            }
        };
        pane.addMouseListener(dragStarter);
        pane.addMouseMotionListener(dragStarter);
    }

    private int tabAt(Point point) {
        // Tab bounds exist only with a UI installed; without one no tab is hit.
        return pane.getUI() == null ? -1 : pane.indexAtLocation(point.x, point.y);
    }

    @Override
    public int getSourceActions(JComponent component) {
        return MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent component) {
        // The tab count may have changed since the press; an index out of range yields no
        // transferable and so nothing to drag.
        if (pressedTab < 0 || pressedTab >= pane.getTabCount()) {
            return null;
        }
        // The component is exported rather than the index, so the drop side finds the tab's
        // current index itself.
        final Component tab = pane.getComponentAt(pressedTab);
        return new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {TAB_FLAVOR};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return TAB_FLAVOR.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return tab;
            }
        };
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        pressedTab = -1;
    }

    /** Only tabs are taken. */
    @Override
    public boolean canImport(JComponent component, DataFlavor[] flavors) {
        // Any offer containing the tab flavor is accepted, whatever the component.
        if (flavors != null) {
            for (DataFlavor flavor : flavors) {
                if (TAB_FLAVOR.equals(flavor)) {
                    return true;
                }
            }
        }
        return false;
    }
}
