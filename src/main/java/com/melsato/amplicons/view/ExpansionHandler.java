/*
 * Keeps a JTree's expanded and scrolled state in step with changes to a
 * ProjectDataRecordTreeModel. Before a move, treeNodesMoving records which moved nodes and
 * descendants are expanded, keyed by the list of moved children. When treeNodesInserted then sees
 * those children arrive, it restores the expansions and scrolls on the Swing event thread. Between
 * batchingStarted and batchingStopped, inserts are not scrolled one by one; only the smallest
 * inserted path under the model's comparator is kept and scrolled to once the batch ends. Paths
 * may contain virtual nodes, which realize swaps for realized children before scrolling.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.view.model.ProjectDataRecordTreeModel;
import com.melsato.amplicons.view.model.ProjectTreeNode;
import com.melsato.amplicons.view.model.ProjectTreeNodeVisitor;
import com.melsato.amplicons.view.model.RealizedTreeNode;
import com.melsato.amplicons.view.model.VirtualTreeNode;
import com.melsato.ui.tree.AuxTreeModelListener;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.ComparatorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ExpansionHandler implements AuxTreeModelListener {

    private static final Log LOG = LogFactory.getLog(ExpansionHandler.class);

    private final ProjectDataRecordTreeModel _model;
    private final JTree _tree;
    /**
     * Keys are Arrays.asList of the moved children, so the later insert event must carry equal
     * children in the same order to find its entry. Each entry is removed once restored.
     */
    private final Map<List<Object>, Set<Object>> _expandedNodes;
    private TreePath _pathMovedFrom;
    private final Comparator<TreePath> _pathComparator;
    private boolean _batching;
    /**
     * Holds the smallest inserted child path seen during a batch. It is null outside a batch and
     * after the deferred scroll has run.
     */
    private TreePath _pathToExpand;
    /**
     * Set by treeNodesMoving and cleared by the next insert, so the first insert after a move is
     * treated as the moved nodes arriving.
     */
    private boolean _handlingMove;

    /**
     * The child count comes from the node itself, and each child is fetched from the model by
     * index, with allowInitialize passed through; the expansion code always passes false.
     */
    private static Object[] getChildren(ProjectDataRecordTreeModel model, Object node, boolean allowInitialize) {
        ProjectTreeNode treeNode = (ProjectTreeNode) node;
        int childCount = treeNode.getNumChildren();
        Object[] children = new Object[childCount];
        for (int i = 0; i < children.length; i++) {
            children[i] = model.getChild(node, i, allowInitialize);
        }
        return children;
    }

    private static TreePath[] getChildPaths(ProjectDataRecordTreeModel model, TreePath path,
            boolean allowInitialize) {
        Object[] children = getChildren(model, path.getLastPathComponent(), allowInitialize);
        TreePath[] paths = new TreePath[children.length];
        for (int i = 0; i < children.length; i++) {
            paths[i] = path.pathByAddingChild(children[i]);
        }
        return paths;
    }

    private static void addExpandedNodesOfChildren(ProjectDataRecordTreeModel model, JTree tree,
            TreePath root, Set<Object> expandedNodes) {
        TreePath[] childPaths = getChildPaths(model, root, false);
        for (TreePath childPath : childPaths) {
            addExpandedNodes(model, tree, childPath, expandedNodes);
        }
    }

    /**
     * Both branches descend, so the whole subtree is walked and expanded descendants of a
     * collapsed node are still recorded.
     */
    private static void addExpandedNodes(ProjectDataRecordTreeModel model, JTree tree, TreePath root,
            Set<Object> expandedNodes) {
        Object node = root.getLastPathComponent();
        if (tree.isExpanded(root)) {
            expandedNodes.add(node);
            addExpandedNodesOfChildren(model, tree, root, expandedNodes);
        } else {
            addExpandedNodesOfChildren(model, tree, root, expandedNodes);
        }
    }

    /**
     * Realized nodes pass through unchanged; a virtual node is replaced by the given parent's
     * realized child for the same record.
     */
    private static ProjectTreeNodeVisitor<RealizedTreeNode> getRealizeVisitor(final RealizedTreeNode parent) {
        ProjectTreeNodeVisitor<RealizedTreeNode> visitor = new ProjectTreeNodeVisitor<RealizedTreeNode>() {
            @Override
            public RealizedTreeNode visitRealized(RealizedTreeNode node) {
                return node;
            }

            @Override
            public RealizedTreeNode visitVirtual(VirtualTreeNode node) {
                return ExpansionHandler.realize(parent, node);
            }
        };
        return visitor;
    }

    private static RealizedTreeNode realize(RealizedTreeNode parent, VirtualTreeNode node) {
        // The parent's children are refreshed before the realized child is looked up by the
        // virtual node's record.
        parent.refreshChildren();
        return parent.getRealizedChild(node.getProjectDataRecord());
    }

    /**
     * Walks the path from the root, resolving each node against the previous realized one. For
     * example, [root, virtualA, virtualB] becomes root, then A' = realize(root, A), then
     * realize(A', B). The first node must already be realized.
     */
    private static TreePath realize(TreePath path) {
        Object[] nodes = path.getPath();
        RealizedTreeNode[] realized = new RealizedTreeNode[nodes.length];
        assert nodes[0] instanceof RealizedTreeNode : "The first node in the path must be realized";
        realized[0] = (RealizedTreeNode) nodes[0];
        for (int i = 1; i < nodes.length; i++) {
            RealizedTreeNode parent = realized[i - 1];
            ProjectTreeNodeVisitor<RealizedTreeNode> visitor = getRealizeVisitor(parent);
            realized[i] = ((ProjectTreeNode) nodes[i]).accept(visitor);
        }
        LOG.debug("Realized: " + new TreePath(realized));
        return new TreePath(realized);
    }

    /**
     * Expands the node if it was recorded, then recurses into all its children whether or not it
     * was expanded, building each child's path from nodePath.
     */
    private static final void restoreExpansion(ProjectDataRecordTreeModel model, JTree tree,
            Set<Object> expandedNodes, TreePath path, Object node) {
        TreePath nodePath = path.pathByAddingChild(node);
        if (expandedNodes.contains(node)) {
            LOG.debug("tree.expandPath(" + nodePath + ")");
            tree.expandPath(nodePath);
        }
        Object[] children = getChildren(model, node, false);
        for (Object child : children) {
            restoreExpansion(model, tree, expandedNodes, nodePath, child);
        }
    }

    private static final void restoreExpansion(ProjectDataRecordTreeModel model, JTree tree,
            Set<Object> expandedNodes, TreePath path, Object[] children) {
        for (Object child : children) {
            restoreExpansion(model, tree, expandedNodes, path, child);
        }
    }

    /**
     * Deferred with invokeLater so that it runs after the tree has processed the insert. Scrolling
     * uses children[0], so at least one child is required.
     */
    private static void swingRestoreExpansion(final ProjectDataRecordTreeModel model, final JTree tree,
            final Set<Object> expandedNodes, final TreePath pathMovedFrom, final TreePath path, final Object[] children) {
        Runnable expansionRunner = new Runnable() {
            @Override
            public void run() {
                Object node = path.getLastPathComponent();
                // Re-expand the original parent if the nodes came back to it, otherwise scroll to the first moved node
                if (path.equals(pathMovedFrom)) {
                    if (expandedNodes.contains(node)) {
                        tree.expandPath(path);
                    }
                } else {
                    LOG.debug("Scrolling to: " + path);
                    Object child = children[0];
                    TreePath childPath = path.pathByAddingChild(child);
                    tree.scrollPathToVisible(childPath);
                }
                restoreExpansion(model, tree, expandedNodes, path, children);
            }
        };
        SwingUtilities.invokeLater(expansionRunner);
    }

    private static void swingScrollPathToVisible(final JTree tree, final TreePath path) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // Whether the tree is showing is checked when the runnable runs, not when it is
                // queued.
                if (tree.isShowing()) {
                    tree.scrollPathToVisible(path);
                }
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    public ExpansionHandler(ProjectDataRecordTreeModel model, JTree tree) {
        _model = model;
        _tree = tree;
        _expandedNodes = new HashMap<List<Object>, Set<Object>>();
        _batching = false;
        _pathComparator = model.getPathComparator();
        _handlingMove = false;
    }

    /**
     * Starts are not counted: a second start is only logged, so the first batchingStopped ends the
     * batch.
     */
    public void batchingStarted() {
        if (_batching) {
            LOG.warn("Batching started while already in batching mode");
        } else {
            _batching = true;
        }
    }

    /**
     * Both realization and scrolling happen in the deferred runnable. The pending path is cleared
     * even when the tree is not showing, so that scroll is dropped.
     */
    public void batchingStopped() {
        if (_batching) {
            _batching = false;
            Runnable scrollRunner = new Runnable() {
                @Override
                public void run() {
                    if (_pathToExpand != null) {
                        if (_tree.isShowing()) {
                            LOG.debug("Batch scrolling to: " + _pathToExpand);
                            TreePath realized = realize(_pathToExpand);
                            _tree.scrollPathToVisible(realized);
                        }
                        _pathToExpand = null;
                    }
                }
            };
            SwingUtilities.invokeLater(scrollRunner);
        } else {
            LOG.warn("Batching stopped while not in batching mode");
        }
    }

    @Override
    public void treeNodesChanged(TreeModelEvent e) {
    }

    @Override
    public void lazyTreeNodesInserted(TreeModelEvent e) {
        this.treeNodesInserted(e);
    }

    @Override
    public void treeNodesInserted(TreeModelEvent e) {
        Object[] children = e.getChildren();
        List<Object> childrenList = Arrays.asList(children);
        TreePath path = e.getTreePath();
        // Assumes the event carries at least one child.
        Object child = children[0];
        TreePath childPath = path.pathByAddingChild(child);
        // A pending move takes precedence over batching, so nodes arriving from a move never
        // compete for the batch scroll target.
        if (_handlingMove) {
            assert (_expandedNodes.containsKey(childrenList));
            Set<Object> expandedNodes = _expandedNodes.get(childrenList);
            swingRestoreExpansion(_model, _tree, expandedNodes, _pathMovedFrom, path, children);
            _expandedNodes.remove(childrenList);
            _handlingMove = false;
        } else if (_batching) {
            if (_pathToExpand == null) {
                _pathToExpand = childPath;
            } else {
                // Keeps whichever of the two paths the model's comparator orders first.
                _pathToExpand = (TreePath) ComparatorUtils.min(childPath, _pathToExpand, _pathComparator);
            }
        } else {
            // Realization happens now, while the scroll itself is deferred to the event thread.
            swingScrollPathToVisible(_tree, realize(childPath));
        }
    }

    @Override
    public void treeNodesRemoved(TreeModelEvent e) {
    }

    @Override
    public void treeStructureChanged(TreeModelEvent e) {
        // A node whose structure changed is re-expanded only while the tree is on screen and the
        // node's path is visible.
        if (_tree.isShowing()) {
            TreePath thisPath = new TreePath(e.getPath());
            if (_tree.isVisible(thisPath)) {
                _tree.expandPath(thisPath);
            }
        }
    }

    /**
     * Captures the expansion state of the moved children before they leave. Any edit in progress
     * is cancelled first.
     */
    public void treeNodesMoving(TreeModelEvent e) {
        _pathMovedFrom = null;
        _handlingMove = true;
        if (_tree.isEditing()) {
            _tree.cancelEditing();
        }
        Object[] children = e.getChildren();
        List<Object> childrenList = Arrays.asList(children);
        Set<Object> expandedNodes = new HashSet<Object>();
        TreePath parentPath = new TreePath(e.getPath());
        for (Object child : children) {
            TreePath childPath = parentPath.pathByAddingChild(child);
            addExpandedNodes(_model, _tree, childPath, expandedNodes);
        }
        _pathMovedFrom = parentPath;
        LOG.debug("_pathMovedFrom: " + _pathMovedFrom);
        // The parent's own expansion is recorded too, since swingRestoreExpansion re-expands it if
        // the nodes return to this same parent.
        if (_tree.isExpanded(parentPath)) {
            expandedNodes.add(parentPath.getLastPathComponent());
        }
        _expandedNodes.put(childrenList, expandedNodes);
    }
}
