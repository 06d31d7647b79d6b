/*
 * Moves a tab to another position in the same pane, on the drop side of a tab drag started by
 * TabbedPaneTransferHandler. While a drag moves, a move is accepted only if the tab flavor is
 * offered and the cursor is over a tab position. On a drop it reads the dragged component from the
 * transferable and looks up its current index in this pane. It then reinserts the tab at the
 * target index with its title, icons, tip, enabled state and tab component.
 */
package com.melsato.ui.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Drop target listener of a tabbed pane that moves a tab of the same pane, dragged with a
 * {@link TabbedPaneTransferHandler}, to the tab position it is dropped on.
 */
public class TabbedPaneDropTargetListener extends DefaultDropTargetListener {

    private static final Log LOG = LogFactory.getLog(TabbedPaneDropTargetListener.class);

    private final JTabbedPane pane;

    public TabbedPaneDropTargetListener(JTabbedPane pane) {
        this.pane = pane;
    }

    @Override
    protected void dragEnterSelf(DropTargetDragEvent e) {
        // Entering is judged the same way as moving, so the cursor feedback is right from the
        // first event.
        dragOverSelf(e);
    }

    @Override
    public void dragOverSelf(DropTargetDragEvent e) {
        if (e.isDataFlavorSupported(TabbedPaneTransferHandler.TAB_FLAVOR) && targetIndex(e.getLocation()) >= 0) {
            e.acceptDrag(DnDConstants.ACTION_MOVE);
        } else {
            e.rejectDrag();
        }
    }

    @Override
    public void dropSelf(DropTargetDropEvent e) {
        int target = targetIndex(e.getLocation());
        // The transferable is read only when there is a target position.
        Component tab = target < 0 ? null : draggedTab(e.getTransferable());
        // indexOfComponent gives -1 for a component that is not a tab of this pane, so tabs
        // dragged from another pane are rejected.
        int source = tab == null ? -1 : pane.indexOfComponent(tab);
        if (source < 0) {
            e.rejectDrop();
            return;
        }
        // The drop is accepted before the move; the inherited drop then completes it as
        // successful.
        e.acceptDrop(DnDConstants.ACTION_MOVE);
        moveTab(source, target);
    }

    /**
     * The tab under the point; past the last tab (in the tab area) the last position.
     */
    private int targetIndex(Point point) {
        int count = pane.getTabCount();
        // Without tabs or a UI there are no tab bounds to hit.
        if (count == 0 || pane.getUI() == null) {
            return -1;
        }
        int index = pane.indexAtLocation(point.x, point.y);
        if (index >= 0) {
            return index;
        }
        // With tabs on top and the last tab at x 200 to 260, y 0 to 20, the point (300,10) is in
        // the tab row and gives the last index, while (300,40) lies below it and gives -1.
        Rectangle last = pane.getBoundsAt(count - 1);
        if (last == null) {
            return -1;
        }
        boolean horizontal = pane.getTabPlacement() == JTabbedPane.TOP || pane.getTabPlacement() == JTabbedPane.BOTTOM;
        boolean inTabRow = horizontal
                ? point.y >= last.y && point.y < last.y + last.height && point.x >= last.x
                : point.x >= last.x && point.x < last.x + last.width && point.y >= last.y;
        return inTabRow ? count - 1 : -1;
    }

    private static Component draggedTab(Transferable transferable) {
        try {
            return (Component) transferable.getTransferData(TabbedPaneTransferHandler.TAB_FLAVOR);
        } catch (UnsupportedFlavorException e) {
            LOG.debug(e.getMessage(), e);
        } catch (IOException e) {
            LOG.warn(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Indices shift on removal but the tab still lands on the target: moving 0 to 2 in A B C D
     * gives B C D, then B C A D; moving 3 to 1 gives A B C, then A D B C.
     */
    private void moveTab(int source, int target) {
        if (source == target) {
            return;
        }
        // Every per-tab setting is read before removeTabAt, since removing the tab discards them.
        Component component = pane.getComponentAt(source);
        String title = pane.getTitleAt(source);
        Icon icon = pane.getIconAt(source);
        Icon disabledIcon = pane.getDisabledIconAt(source);
        String tip = pane.getToolTipTextAt(source);
        boolean enabled = pane.isEnabledAt(source);
        Component tabComponent = pane.getTabComponentAt(source);
        pane.removeTabAt(source);
        pane.insertTab(title, icon, component, tip, target);
        // insertTab takes only the title, icon, component and tip, so the remaining settings are
        // set on the new index.
        pane.setDisabledIconAt(target, disabledIcon);
        pane.setEnabledAt(target, enabled);
        pane.setTabComponentAt(target, tabComponent);
        pane.setSelectedIndex(target);
    }
}
