/*
 * Handles dragging project data records onto a JTree inside a scroll pane and inserting them at
 * the node where they are dropped. On each drag-over it records the hovered path and restarts a
 * one-shot timer that toggles that node's expansion. It also scrolls the viewport near its edges
 * and reports the node under the cursor to the tree's transfer handler so it can be highlighted.
 * Validity checks and drops both turn the target tree path into a record path and pass it to the
 * abstract isInsertable and insert hooks. Drop and exit both finish through end, which stops the
 * timer and clears the highlight.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecordPath;
import com.melsato.amplicons.project.ProjectDataRecordType;
import com.melsato.amplicons.view.model.ProjectTreeNode;
import com.melsato.amplicons.view.model.RealizedTreeNode;
import com.melsato.ui.dnd.DefaultDropTargetListener;
import com.melsato.ui.dnd.TreeDropTargetHandler;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses supply only the two hooks; the drag callbacks are final.
 */
public abstract class ProjectTreeDropTargetHandler extends DefaultDropTargetListener {
	private static final Log log = LogFactory.getLog(ProjectTreeDropTargetHandler.class);

	private JTree dropTree;

	private JScrollPane scrollPane;

	/**
	 * For a BasicTreeUI the handle width is the sum of the left and right child indents; otherwise
	 * the fallback, the label's own x, is returned, so the widened bounds start at x = 0.
	 */
	private static int getExpansionHandleWidth(JTree tree, int left) {
		TreeUI ui = tree.getUI();
		if (ui instanceof BasicTreeUI) {
			BasicTreeUI btUI = (BasicTreeUI) ui;
			return btUI.getLeftChildIndent() + btUI.getRightChildIndent();
		}
		return left;
	}

	/**
	 * Widens the label bounds leftward by the handle width, e.g. a label at x=40, width 60 with
	 * indents 7+11 gives a rectangle at x=22, width 78, so hovering the expand handle counts as
	 * hovering the node.
	 */
	private static Rectangle getPathBoundsWithHandle(JTree tree, TreePath path) {
		Rectangle labelBounds = tree.getPathBounds(path);
		int handleWidth = getExpansionHandleWidth(tree, labelBounds.x);
		return new Rectangle(labelBounds.x - handleWidth, labelBounds.y, labelBounds.width + handleWidth, labelBounds.height);
	}

	/**
	 * Returns null when the tree has no rows or the point lies outside the nearest row's widened
	 * bounds, such as right of the label or below the last row.
	 */
	private static TreePath getPathForLocation(JTree tree, Point loc) {
		TreePath closestPath = tree.getClosestPathForLocation(loc.x, loc.y);

		if (closestPath == null) {
			return null;
		}

		Rectangle nodeBounds = getPathBoundsWithHandle(tree, closestPath);

		if (nodeBounds.contains(loc)) {
			return closestPath;
		}

		return null;
	}

	/**
	 * Read by the timer; dragOverSelf stops the timer whenever it sets this to null.
	 */
	private TreePath pathLast = null;

	private Timer treeExpansionTimer;

	/**
	 * Set on drop and cleared on every drag-over, so a timer tick after a drop does not toggle a
	 * node.
	 */
	private boolean dropped;

	ProjectTreeDropTargetHandler(JTree tree, JScrollPane scrollPane) {
		this.dropTree = tree;
		this.scrollPane = scrollPane;

		// toggles the node under the cursor once the drag has hovered over it long enough
		this.treeExpansionTimer = new Timer(1000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				log.debug("Timer firing");
				if (!dropped) {
					if (dropTree.isExpanded(pathLast)) {
						dropTree.collapsePath(pathLast);
					} else {
						dropTree.expandPath(pathLast);
					}
				}
			}
		});
		// Without repeats, each restart yields at most one toggle, 1000 ms after the latest
		// restart.
		this.treeExpansionTimer.setRepeats(false);
	}

	/**
	 * The path runs from the tree root down to the node under the drop point.
	 */
	public abstract void insert(PrimaryProjectDataRecord[] record, ProjectDataRecordPath absolutePath);

	public abstract boolean isInsertable(PrimaryProjectDataRecord[] records, ProjectDataRecordPath absolutePath);

	/**
	 * Uses JTree.getPathForLocation, which covers the label only, so the expand handle can arm the
	 * timer but is never a valid drop target.
	 */
	protected final boolean isValidDrop(DropTargetDragEvent dtde) {
		boolean isValid = false;

		Point location = dtde.getLocation();
		TreePath path = this.dropTree.getPathForLocation(location.x, location.y);

		if (path != null) {
			isValid = this.isValidDrop(path, dtde.getTransferable());
		}

		return isValid;
	}

	private boolean isValidDrop(DropTargetDropEvent dtde) {
		boolean isValid = false;

		Point location = dtde.getLocation();
		TreePath path = this.dropTree.getPathForLocation(location.x, location.y);

		if (path != null) {
			isValid = this.isValidDrop(path, dtde.getTransferable());
		}

		return isValid;
	}

	/**
	 * Returns null, after logging, when the flavor is unsupported or reading fails; the cast
	 * expects the flavor to carry a PrimaryProjectDataRecord array.
	 */
	private PrimaryProjectDataRecord[] getProjectDataRecord(Transferable transferable) {
		Object source = null;
		try {
			source = transferable.getTransferData(ProjectDataRecordTransferable.PROJECT_DATA_RECORD_FLAVOR);
		} catch (UnsupportedFlavorException e) {
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		return (PrimaryProjectDataRecord[]) source;
	}

	private boolean isValidDrop(TreePath targetPath, Transferable transferable) {
		PrimaryProjectDataRecord[] sourcePdrs = this.getProjectDataRecord(transferable);

		// Null records make the drop invalid without consulting isInsertable.
		return sourcePdrs != null && this.isInsertable(sourcePdrs, getProjectDataRecordPath(getProjectTreeNodePath(targetPath)));
	}

	/**
	 * Accepts as a move and highlights the node under the label, or rejects and clears the
	 * highlight.
	 */
	protected final void dropTargetFeedback(DropTargetDragEvent dtde, boolean acceptedDrag) {
		TreeNode dropTargetNode = null;

		if (dtde != null && acceptedDrag) {
			Point dragPoint = dtde.getLocation();
			TreePath path = this.dropTree.getPathForLocation(dragPoint.x, dragPoint.y);
			if (path != null) {
				dropTargetNode = (TreeNode) path.getLastPathComponent();
			}
			dtde.acceptDrag(DnDConstants.ACTION_MOVE);
		} else {
			dtde.rejectDrag();
		}
		if (dtde != null) {
			setDropTargetNode(dropTargetNode);
		}
	}

	/**
	 * When the transfer handler is not a TreeDropTargetHandler, the node is only logged.
	 */
	private void setDropTargetNode(TreeNode dropTargetNode) {
		log.debug("node: " + dropTargetNode);
		TransferHandler xferHandler = this.dropTree.getTransferHandler();
		if (xferHandler instanceof TreeDropTargetHandler) {
			((TreeDropTargetHandler) xferHandler).setDropTargetNode(dropTargetNode);
		}
	}

	/**
	 * Same feedback as drag-over, without the timer or scrolling.
	 */
	protected final void dragEnterSelf(DropTargetDragEvent dtde) {
		boolean validDrop = isValidDrop(dtde);
		dropTargetFeedback(dtde, validDrop);
	}

	@Override
	public final void dragOverSelf(DropTargetDragEvent dtde) {
		log.debug("");
		this.dropped = false;
		super.dragOverSelf(dtde);
		Point loc = dtde.getLocation();
		// The handle-inclusive lookup lets hovering the expand handle arm the timer too.
		TreePath path = getPathForLocation(this.dropTree, loc);
		this.pathLast = path;
		if (path == null) {
			log.debug("Stopping timer");
			this.treeExpansionTimer.stop();
		} else {
			log.debug("Restarting timer");
			this.treeExpansionTimer.restart();
		}

		// auto-scroll the viewport when the cursor is near one of its edges
		final float ZONE_HORZ = 20;
		final float ZONE_VERT = 20;
		Point cursorLoc = dtde.getLocation();
		Rectangle viewRect = this.scrollPane.getViewport().getViewRect();
		Dimension viewSize = this.scrollPane.getViewport().getViewSize();
		Point viewPos = this.scrollPane.getViewport().getViewPosition();

		Point origView = this.scrollPane.getViewport().getViewPosition();

		// The scroll step grows as the cursor nears the edge, up to the scrollable excess, then is
		// capped at 80% of it. Example: view width 1000, viewport width 400 gives excess 60; a
		// cursor 5 px inside the left edge gives (1 - 5/20) * 60 = 45, under the cap of 48.
		float verticalExcess = (viewSize.height - viewRect.height) * .1f;
		float horizontalExcess = (viewSize.width - viewRect.width) * .1f;

		if (cursorLoc.x <= viewRect.x + ZONE_HORZ) {
			float delta = (1 - ((float) (cursorLoc.x - viewRect.x) / ZONE_HORZ)) * horizontalExcess;
			delta = Math.min(.8f * horizontalExcess, delta);
			// The step is at least one pixel but clamped to the scroll range, so content that fits
			// the viewport never moves.
			viewPos.x = Math.max(0, viewPos.x - Math.max((int) delta, 1));
		} else if (cursorLoc.x >= viewRect.x + viewRect.width - ZONE_HORZ) {
			float delta = (1 - ((float) ((viewRect.x + viewRect.width) - cursorLoc.x) / ZONE_HORZ)) * horizontalExcess;
			delta = Math.min(.8f * horizontalExcess, delta);
			viewPos.x = Math.min(viewPos.x + Math.max((int) delta, 1), viewSize.width - viewRect.width);
		}

		if (cursorLoc.y < viewRect.y + ZONE_VERT) {
			float delta = (1 - ((float) (cursorLoc.y - viewRect.y) / ZONE_VERT)) * verticalExcess;
			delta = Math.min(.8f * verticalExcess, delta);
			viewPos.y = Math.max(0, viewPos.y - Math.max((int) delta, 1));
		} else if (cursorLoc.y > viewRect.y + viewRect.height - ZONE_VERT) {
			float delta = (1 - ((float) ((viewRect.y + viewRect.height) - cursorLoc.y) / ZONE_VERT)) * verticalExcess;
			delta = Math.min(.8f * verticalExcess, delta);
			viewPos.y = Math.min(viewPos.y + Math.max((int) delta, 1), viewSize.height - viewRect.height);
		}

		// Scrolling stops the timer so a node that slides under the cursor because of the scroll
		// is not toggled.
		if (!origView.equals(viewPos)) {
			this.treeExpansionTimer.stop();
			this.scrollPane.getViewport().setViewPosition(viewPos);
		}

		boolean validDrop = isValidDrop(dtde);
		dropTargetFeedback(dtde, validDrop);

		// Repaints so the highlight change from dropTargetFeedback is shown.
		this.dropTree.repaint();
	}

	@Override
	public final void dropSelf(DropTargetDropEvent dtde) {
		log.debug("Dropped");
		this.dropped = true;
		super.dropSelf(dtde);
		// Rechecks validity at the drop point; a true result implies a non-null target path for
		// the lines below.
		if (this.isValidDrop(dtde)) {
			dtde.acceptDrop(DnDConstants.ACTION_MOVE);

			Point location = dtde.getLocation();
			TreePath targetPath = this.dropTree.getPathForLocation(location.x, location.y);
			PrimaryProjectDataRecord[] sourcePdr = this.getProjectDataRecord(dtde.getTransferable());
			this.insert(sourcePdr, getProjectDataRecordPath(getProjectTreeNodePath(targetPath)));
		} else {
			dtde.rejectDrop();
		}

		// Runs whether the drop was accepted or rejected.
		end();
	}

	@Override
	protected final void dragExitSelf(DropTargetEvent dtde) {
		log.debug("Exiting");
		super.dragExitSelf(dtde);
		end();
	}

	private void end() {
		log.debug("Stopping timer");
		this.treeExpansionTimer.stop();

		this.setDropTargetNode(null);
		this.dropTree.repaint();
	}

	/**
	 * Each component must be a ProjectTreeNode or the cast throws; index 0 is the root.
	 */
	private static ProjectTreeNode[] getProjectTreeNodePath(TreePath path) {
		ProjectTreeNode[] pdrs = new ProjectTreeNode[path.getPathCount()];
		Object[] pathComponents = path.getPath();
		for (int i = 0; i < pathComponents.length; i++) {
			pdrs[i] = (ProjectTreeNode) pathComponents[i];
		}
		return pdrs;
	}

	/**
	 * Relies on at least one node, which any TreePath has; the root's context type is paired with
	 * the primaries of the node records.
	 */
	private static ProjectDataRecordPath getProjectDataRecordPath(ProjectTreeNode[] treeNodes) {
		ProjectDataRecord[] pdrs = new ProjectDataRecord[treeNodes.length];
		int index = 0;
		for (ProjectTreeNode treeNode : treeNodes) {
			ProjectDataRecord pdr = treeNode.getProjectDataRecord();
			pdrs[index++] = pdr;
		}
		ProjectTreeNode rootNode = treeNodes[0];
		ProjectDataRecordType type = RealizedTreeNode.getTreeContextType(rootNode);
		return new ProjectDataRecordPath(ProjectDataRecordPath.getPrimaries(pdrs), type);
	}

}
