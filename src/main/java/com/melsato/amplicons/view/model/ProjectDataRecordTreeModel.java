/*
 * Adapts an AmpliconProject's data records to a Swing tree model whose nodes are either realized
 * or virtual ProjectTreeNodes. Subclasses build the root, and children, counts and indices are
 * read through RealizedTreeNode, with an option not to initialize children. Project events come in
 * through receiveChange, and subclasses call the add, forceAdd, removal and receiveParentChange
 * helpers. These helpers change nodes first and then fire the matching tree events, using handlers
 * keyed on realized/virtual node pairs. Records are found by a breadth-first scan from the root,
 * so one record can map to several nodes. Permission checks turn tree paths into
 * ProjectDataRecordPaths for the project to judge.
 */
package com.melsato.amplicons.view.model;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecordPath;
import com.melsato.amplicons.project.ProjectDataRecordType;
import com.melsato.amplicons.project.ProjectProperty;
import com.melsato.amplicons.project.visitors.AdditionVisitor;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.ModelListener;
import com.melsato.observer.MoveEvent;
import com.melsato.observer.ResetEvent;
import com.melsato.observer.SwingModelListener;
import com.melsato.ui.tree.AbstractAuxTreeModel;
import com.melsato.ui.tree.AuxTreeModelListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses must supply createRoot and can narrow containsDataType to filter which change events
 * are handled.
 */
public abstract class ProjectDataRecordTreeModel extends AbstractAuxTreeModel implements ModelListener<AmpliconProject> {

    /**
     * Used for iterating over all reachable tree nodes in breadth
     * first hierarchical order.
     */
    static private class BreadthFirstEnumeration implements Enumeration {

        /**
         * Holds nodes that have been discovered but not yet returned; children are appended at the
         * tail, so every node of one depth comes out before any node of the next.
         */
        private LinkedList<ProjectTreeNode> queue;

        BreadthFirstEnumeration(ProjectTreeNode node) {
            queue = new LinkedList<ProjectTreeNode>();
            queue.add(node);
        }

        /**
         * Returns whether or not there are more elements.
         * @return true if more elements, false otherwise.
         */
        public boolean hasMoreElements() {
            return !queue.isEmpty();
        }

        /**
         * Retrieves the next element.
         * @return the next element
         * @throws NoSuchElementException if there is no next element
         */
        public Object nextElement() {
            if (queue.isEmpty())
                throw new NoSuchElementException("No more elements left.");

            // Each node's children are queued only when it is returned, so the walk covers exactly
            // the children that getChildren() exposes at that moment, and a null child list ends
            // that branch.
            ProjectTreeNode node = queue.removeFirst();
            List<? extends ProjectTreeNode> children = node.getChildren();
            if (children != null)
                queue.addAll(children);
            return node;
        }
    }

    /**
     * Used by findOne to report a record that maps to no node or to several nodes.
     */
    private static Log log = LogFactory.getLog(ProjectDataRecordTreeModel.class);
    protected static final NumericalStringComparator PDR_NAME_COMPARATOR = new NumericalStringComparator();

    private AmpliconProject project;
    private ProjectTreeNode root = null;

    public ProjectDataRecordTreeModel(AmpliconProject project) {
        // The listener below is registered on this constructor argument's event hub; a later
        // setProject call does not move that registration.
        setProject(project);
        project.getEventHub().addListener(new SwingModelListener(this));
    }

    private void fireLazyChildAdded(final ProjectTreeNode parentNode, final ProjectTreeNode childNode) {
        final OnNodePair<Void> onNodePair = new OnNodePair<Void>() {

            // With both nodes realized, the child's position is found by binary search with the
            // parent's comparator, so the parent's child list must already be sorted by it and
            // contain the child, as the assert requires.
            public Void runRealReal(RealizedTreeNode node1, RealizedTreeNode node2) {
                List<? extends ProjectTreeNode> children = parentNode.getChildren();
                int i = Collections.binarySearch(children, childNode, parentNode.getComparator());
                assert (i >= 0);
                fireLazyChildAdded(new TreePath(parentNode.getPath()), i, childNode);
                return null;
            }

            public Void runVirtReal(VirtualTreeNode node1, RealizedTreeNode node2) {
                // When either node is virtual, no index is computed and -1 is sent as the child
                // index.
                fireLazyChildAdded(new TreePath(parentNode.getPath()), -1, childNode);
                return null;
            }

            public Void runRealVirt(RealizedTreeNode node1, VirtualTreeNode node2) {
                fireLazyChildAdded(new TreePath(parentNode.getPath()), -1, childNode);
                return null;
            }

            public Void runVirtVirt(VirtualTreeNode node1, VirtualTreeNode node2) {
                fireLazyChildAdded(new TreePath(parentNode.getPath()), -1, childNode);
                return null;
            }

        };

        onNodePair.run(parentNode, childNode);
    }

    protected final void fireChildMoving(final TreePath parentPath, ProjectTreeNode child) {
        ProjectTreeNode parent = (ProjectTreeNode) parentPath.getLastPathComponent();
        final OnNodePair<Void> onNodePair = new OnNodePair<Void>() {

            public Void runRealReal(RealizedTreeNode node1, RealizedTreeNode node2) {
                // The index is read before any change, so listeners see where the child sits
                // before it moves; for any virtual node no event is fired.
                int index = node1.getIndex(node2);
                fireChildMoving(parentPath, index, node2);
                return null;
            }

            public Void runVirtReal(VirtualTreeNode node1, RealizedTreeNode node2) {
                return null;
            }

            public Void runRealVirt(RealizedTreeNode node1, VirtualTreeNode node2) {
                return null;
            }

            public Void runVirtVirt(VirtualTreeNode node1, VirtualTreeNode node2) {
                return null;
            }

        };

        onNodePair.run(parent, child);
    }

    protected final void fireLazyChildAdded(TreePath parentPath, int index, Object child) {
        // Wraps a single child into one-element arrays so both lazy-add paths share one event
        // builder.
        fireLazyChildrenAdded(parentPath, new int[]{index}, new Object[]{child});
    }

    protected final void fireLazyChildrenAdded(TreePath parentPath, int[] indices, Object[] children) {
        AuxTreeModelListener[] listeners = getAuxListeners();
        // The event object is only built when at least one aux listener exists.
        if (listeners.length > 0) {
            TreeModelEvent e = new TreeModelEvent(this, parentPath, indices, children);
            for (AuxTreeModelListener listener : listeners)
                listener.lazyTreeNodesInserted(e);
        }
    }

    private void reInsert(final TreePath parentPath, ProjectTreeNode node) {
        final OnNodePair<Void> onNodePair = new OnNodePair<Void>() {
            public Void runRealReal(RealizedTreeNode node1, RealizedTreeNode node2) {
                // The order matters: the old index is captured and the moving and removed events
                // use it, then insert returns the new sorted position for the added event. For
                // example, renaming a child from index 3 so it sorts first fires a removal at 3
                // and an addition at 0.
                int index = node1.getIndex(node2);
                fireChildMoving(parentPath, index, node2);
                node1.remove(node2);
                fireChildRemoved(parentPath, index, node2);
                int insertionIndex = node1.insert(node2);
                fireChildAdded(parentPath, insertionIndex, node2);
                return null;
            }

            public Void runRealVirt(RealizedTreeNode node1, VirtualTreeNode node2) {
                return null;
            }

            public Void runVirtReal(VirtualTreeNode node1, RealizedTreeNode node2) {
                return null;
            }

            public Void runVirtVirt(VirtualTreeNode node1, VirtualTreeNode node2) {
                return null;
            }

        };

        ProjectTreeNode parent = (ProjectTreeNode) parentPath.getLastPathComponent();
        onNodePair.run(parent, node);
    }

    public final void addAuxTreeModelListener(AuxTreeModelListener listener) {
        // Registers the listener twice, as a plain tree listener and under the
        // AuxTreeModelListener key, so it gets normal tree events and getAuxListeners also returns
        // it for lazy-insert events.
        super.addTreeModelListener(listener);
        listeners.add(AuxTreeModelListener.class, listener);
    }

    public final void removeAuxTreeModelListener(AuxTreeModelListener listener) {
        super.removeTreeModelListener(listener);
        listeners.remove(AuxTreeModelListener.class, listener);
    }

    public final Object getRoot() {
        // The root is created on first request and then cached, so createRoot runs at most once
        // for each model instance.
        if (root == null)
            root = createRoot();
        return root;
    }

    protected abstract RealizedTreeNode createRoot();

    private static List getChildren(final Object parent) {
        return getChildren(parent, true);
    }

    private static List getChildren(final Object parent, final boolean allowInitialize) {
        // Every accessor casts to RealizedTreeNode, so a virtual node passed as a parent fails
        // with ClassCastException; allowInitialize is passed through to the node, and the
        // one-argument forms pass true.
        return ((RealizedTreeNode) parent).getChildren(allowInitialize);
    }


    public final Object getChild(final Object parent, final int index) {
        return getChild(parent, index, true);
    }

    public final Object getChild(final Object parent, final int index, final boolean allowInitialize) {
        return ((RealizedTreeNode) parent).getChildAt(index, allowInitialize);
    }


    public final int getChildCount(final Object parent) {
        return getChildCount(parent, true);
    }


    public final int getChildCount(final Object parent, final boolean allowInitialize) {
        return ((RealizedTreeNode) parent).getChildCount(allowInitialize);
    }


    public final boolean isLeaf(final Object node) {
        // With eager isLeaf allowed, leaf status comes from the child count, which allows
        // initialization; otherwise the node decides through its own isLeaf.
        if (AmpliconProject.allowEagerIsLeaf())
            return getChildCount(node) <= 0;
        else
            return ((RealizedTreeNode) node).isLeaf();
    }


    public final int getIndexOfChild(final Object parent, final Object child) {
        return getIndexOfChild(parent, child, true);
    }


    public final int getIndexOfChild(final Object parent, final Object child, final boolean allowInitialize) {
        final List list = getChildren(parent, allowInitialize);
        // List.indexOf gives -1 when the child is not in the parent's list.
        return list.indexOf(child);
    }

    
    public final void valueForPathChanged(final TreePath path, final Object newValue) {
        // The edited value must be a String and the node's record a PrimaryProjectDataRecord. Only
        // the record is renamed here; receiveChange re-sorts the nodes when a
        // ProjectDataRecordName change arrives.
        final ProjectTreeNode node = (ProjectTreeNode) path.getLastPathComponent();
        final PrimaryProjectDataRecord pdrNode = (PrimaryProjectDataRecord) node.getProjectDataRecord();
        pdrNode.setName((String) newValue);
    }

    public void receiveReset(ResetEvent resetEvent) {
    }

    protected boolean containsDataType(Object object) {
        return true;
    }

    public final TreePath[] getTreePaths(ProjectDataRecord projectDataRecord) {
        // There is one path for each node holding the record, in breadth-first order from the
        // root, and an empty array when none matches.
        final ProjectTreeNode[] nodes = find(projectDataRecord);
        final TreePath[] paths = new TreePath[nodes.length];
        int i = 0;
        for (ProjectTreeNode node : nodes)
            paths[i++] = new TreePath(node.getPath());
        return paths;
    }

    public void receiveMoving(MoveEvent<AmpliconProject> moveEvent) {
    }

    public void receiveChange(ChangeEvent<AmpliconProject> changeEvent) {
        Object source = changeEvent.getSource();
        // Only active records that pass the containsDataType filter are handled, and only for
        // ProjectProperty changes.
        if (source instanceof ProjectDataRecord &&
                containsDataType(source)) {
            ProjectDataRecord pdr = (ProjectDataRecord) source;
            if (pdr.isActiveRecord() && changeEvent.getProperty() instanceof ProjectProperty)
                switch ((ProjectProperty) changeEvent.getProperty()) {
                    case ProjectDataRecordName:
                        TreePath[] treePaths = getTreePaths(pdr);
                        for (TreePath treePath : treePaths) {
                            TreePath parentTreePath = treePath.getParentPath();
                            // The root has no parent path, so it is not re-sorted. Every other
                            // occurrence of the renamed record is removed and inserted again at
                            // its new sorted position.
                            if (parentTreePath != null) {
                                ProjectTreeNode node = (ProjectTreeNode) treePath.getLastPathComponent();
                                reInsert(parentTreePath, node);
                            }
                        }
                    default:
                        break;
                }
        }
    }

    public final void batchingStarted() {
        fireBatchingStarted();
    }

    public final void batchingStopped() {
        fireBatchingStopped();
    }

    protected final void removeProjectDataRecord(final TreePath removalPath) {
        if (removalPath != null) {
            final OnNodePair<Void> onNodePair = new OnNodePair<Void>() {
                // The position is read before removal because the removed event must report the
                // index the child had.
                public Void runRealReal(RealizedTreeNode node1, RealizedTreeNode node2) {
                    int initialPosition = node1.getIndex(node2);
                    node1.remove(node2);
                    fireChildRemoved(removalPath.getParentPath(), initialPosition, node2);
                    return null;
                }

                public Void runRealVirt(RealizedTreeNode node1, VirtualTreeNode node2) {
                    return null;
                }

                public Void runVirtReal(VirtualTreeNode node1, RealizedTreeNode node2) {
                    return null;
                }

                public Void runVirtVirt(VirtualTreeNode node1, VirtualTreeNode node2) {
                    return null;
                }

            };

            ProjectTreeNode removalNode = (ProjectTreeNode) removalPath.getLastPathComponent();
            // The parent comes from the node itself rather than from the path, while the event
            // uses the path's parent path.
            ProjectTreeNode parent = removalNode.getParentNode();
            onNodePair.run(parent, removalNode);
        }
    }

    public ProjectTreeNode[] find(ProjectDataRecord searchPdr) {
        ProjectTreeNode root = (ProjectTreeNode) getRoot();
        return find(root, searchPdr);
    }

    public final ProjectTreeNode[] find(ProjectTreeNode root, ProjectDataRecord searchPdr) {

        List<ProjectTreeNode> found = new ArrayList<ProjectTreeNode>(20);

        if (root != null) {
            Enumeration e = new BreadthFirstEnumeration(root);
            while (e.hasMoreElements()) {
                ProjectTreeNode current = (ProjectTreeNode) e.nextElement();
                // Matching uses the search record's equals, so searchPdr must not be null. A null
                // root gives an empty array.
                if (searchPdr.equals(current.getProjectDataRecord()))
                    found.add(current);
            }
        }

        return found.toArray(new ProjectTreeNode[0]);
    }


    public final ProjectTreeNode findOne(ProjectDataRecord pdr) {
        final ProjectTreeNode[] all = find(pdr);
        switch (all.length) {
            case 0:
                log.error("Expected at least one node for: " + pdr);
                return null;
            case 1:
                return all[0];
            // With several matches, the first node reached breadth-first is returned, which is one
            // of the shallowest occurrences.
            default:
                log.error("Expected only one node for: " + pdr);
                return all[0];
        }
    }

    public static ProjectDataRecordPath getProjectDataRecordPath(final TreePath treePath) {
        ProjectDataRecord[] pdrs;
        if (treePath != null && treePath.getPathCount() > 0) {
            pdrs = new ProjectDataRecord[treePath.getPathCount()];
            int index = 0;
            for (Object nodeObj : treePath.getPath()) {
                // Each path component must be a ProjectTreeNode, and its record is taken in order
                // from the root to the last node.
                ProjectTreeNode treeNode = (ProjectTreeNode) nodeObj;
                ProjectDataRecord element = treeNode.getProjectDataRecord();
                pdrs[index++] = element;
            }
        } else
            pdrs = new ProjectDataRecord[0];

        ProjectTreeNode rootNode = (ProjectTreeNode) treePath.getPathComponent(0);
        // The context type comes from the path's first component, and the record array is reduced
        // by getPrimaries before the path is built.
        ProjectDataRecordType type = RealizedTreeNode.getTreeContextType(rootNode);
        return new ProjectDataRecordPath(ProjectDataRecordPath.getPrimaries(pdrs), type);
    }


    public final boolean isDuplicatePermitted(TreePath[] selections) {
        // A null or empty selection is never permitted. Otherwise every path must pass, and
        // checking stops at the first refusal; for example, with three selections where the second
        // fails, the third is not checked.
        boolean canDuplicate = true;
        if (selections == null || selections.length == 0)
            canDuplicate = false;
        else
            for (TreePath path : selections) {
                ProjectDataRecordPath pdrPath = getProjectDataRecordPath(path);
                canDuplicate = canDuplicate && getProject().isDuplicatePermitted(pdrPath);
                if (!canDuplicate)
                    break;
            }
        return canDuplicate;
    }

    public final boolean isRemovePermitted(TreePath[] selections) {
        // Same rule as duplication: no selection means false, and one refused path makes the whole
        // selection refused.
        boolean removable = true;
        if (selections == null || selections.length == 0)
            removable = false;
        else
            for (TreePath path : selections) {
                ProjectDataRecordPath pdrPath = getProjectDataRecordPath(path);
                removable = removable && getProject().isRemovePermitted(pdrPath);
                if (!removable)
                    break;
            }
        return removable;
    }

    public final boolean isSelectAmpliconsPermitted(TreePath[] selections) {
        // Same rule as the other checks: an empty selection or any refused path gives false.
        boolean ampliconsSelectable = true;
        if (selections == null || selections.length == 0)
            ampliconsSelectable = false;
        else
            for (TreePath path : selections) {
                ProjectDataRecordPath pdrPath = getProjectDataRecordPath(path);
                ampliconsSelectable = ampliconsSelectable && getProject().isSelectAmpliconsPermitted(pdrPath);
                if (!ampliconsSelectable)
                    break;
            }
        return ampliconsSelectable;
    }


    public final boolean isRemoveAssociationPermitted(TreePath[] selections) {
        // Same rule as the other checks: an empty selection or any refused path gives false.
        boolean removable = true;
        if (selections == null || selections.length == 0)
            removable = false;
        else
            for (TreePath path : selections) {
                final ProjectDataRecordPath pdrPath = getProjectDataRecordPath(path);
                removable = removable && getProject().isRemoveAssociationPermitted(pdrPath);
                if (!removable)
                    break;
            }
        return removable;
    }

    protected final boolean isInsertable(Object addObject, TreePath parentPath) {
        boolean insertable = false;
        if (addObject instanceof PrimaryProjectDataRecord) {
            // Only PrimaryProjectDataRecords can be inserted. An AdditionVisitor built for the
            // parent's record path is run on the record, and its isValid result decides.
            AdditionVisitor visitor = new AdditionVisitor(getProjectDataRecordPath(parentPath), true);
            ((PrimaryProjectDataRecord) addObject).accept(visitor);
            insertable = visitor.isValid();
        }
        return insertable;
    }

    protected final ProjectTreeNode forceAdd(final ProjectTreeNode parentNode, final ProjectDataRecord child) {
        final ProjectTreeNode childNode = getChildNode(parentNode, child);
        // A missing child is created and inserted. An existing child is returned as it is, and
        // when the tree is not eager a lazy-add event is fired for it so aux listeners still hear
        // of it.
        if (childNode == null)
            return add(parentNode, child);
        else {
            if (!AmpliconProject.allowEagerTree())
                fireLazyChildAdded(parentNode, childNode);
            return childNode;
        }
    }

    protected final ProjectTreeNode forceAdd(ProjectTreeNode parentNode, ProjectTreeNode childNode) {
        // Unlike the record-based overload, an existing child gets its lazy-add event no matter
        // the eager-tree setting.
        if (parentNode.hasChild(childNode)) {
            fireLazyChildAdded(parentNode, childNode);
            return childNode;
        }
        return add(parentNode, childNode);
    }

    protected final void forceAdd(ProjectDataRecord parentPdr, ProjectDataRecord childPdr) {
        // The child is added under every node that holds the parent record.
        for (ProjectTreeNode parentNode : find(parentPdr))
            forceAdd(parentNode, childPdr);
    }

    protected final void basicAdd(TreePath parentPath, ProjectDataRecord childPdr) {
        // A null parent path, or a child the parent's record path does not accept, is ignored
        // silently.
        if (parentPath != null)
            if (isInsertable(childPdr, parentPath)) {
                final ProjectTreeNode parent = (ProjectTreeNode) parentPath.getLastPathComponent();
                forceAdd(parent, childPdr);
            }
    }

    protected final void defunctAdd(ProjectDataRecord parentPdr, ProjectDataRecord childPdr) {
        TreePath parentPath = null;
        // Only the last path found is kept, which is the last occurrence in breadth-first order.
        // With no occurrence the path stays null and basicAdd does nothing.
        for (final TreePath path : getTreePaths(parentPdr))
            parentPath = path;
        basicAdd(parentPath, childPdr);
    }

    protected final void addToRoot(ProjectDataRecord childPdr) {
        ProjectTreeNode parentNode = (ProjectTreeNode) getRoot();
        if (parentNode != null)
            basicAdd(new TreePath(parentNode.getPath()), childPdr);
    }

    protected final void refreshChildren(ProjectTreeNode node) {
        ProjectTreeNodeVisitor<Void> visitor = new ProjectTreeNodeVisitor<Void>() {

            public Void visitRealized(RealizedTreeNode rtn) {
                // Only realized nodes are refreshed, and one structure-changed event for the
                // node's path replaces per-child events; a virtual node is left unchanged.
                rtn.refreshChildren();
                fireTreeStructureChanged(new TreePath(rtn.getPath()));
                return null;
            }

            public Void visitVirtual(VirtualTreeNode vtn) {
                return null;
            }

        };
        node.accept(visitor);
    }

    protected final void receiveParentChange(final ProjectDataRecord child,
                                             final ProjectDataRecord oldParent,
                                             final ProjectDataRecord newParent) {

        // Parents are compared by reference, and the same parent on both sides means nothing to
        // do. A null old parent means the child is added, a null new parent means it is removed,
        // and otherwise the node is moved.
        if (oldParent != newParent) {
            if (oldParent == null) {
                // The addition goes under one node for the new parent only; when none exists, the
                // assert fails if assertions are on, and otherwise nothing happens.
                ProjectTreeNode newParentNode = findOne(newParent);
                if (newParentNode == null)
                    assert (false) : "Could not find: " + newParent;
                else
                    forceAdd(newParentNode, child);
            } else if (newParent == null) {
                // For removal, findOne searches the whole tree for the child rather than looking
                // under the old parent.
                ProjectTreeNode childNode = findOne(child);
                if (childNode != null) {
                    TreePath childPath = new TreePath(childNode.getPath());
                    removeProjectDataRecord(childPath);
                }

            } else {
                ProjectTreeNode oldParentNode = findOne(oldParent);
                // The child is looked up under the old parent only; with no new parent node it is
                // removed, and when it is missing under the old parent it is simply added under
                // the new one.
                ProjectTreeNode childNode = oldParentNode.getChild(child);
                ProjectTreeNode newParentNode = findOne(newParent);
                if (newParentNode == null)
                    if (childNode == null)
                        assert (false) : "Could not find new parent node for '" + newParent + "'";
                    else {
                        TreePath childPath = new TreePath(childNode.getPath());
                        removeProjectDataRecord(childPath);
                    }
                else if (childNode == null)
                    forceAdd(newParentNode, child);
                else {
                    TreePath childPath = new TreePath(childNode.getPath());
                    TreePath oldParentPath = new TreePath(oldParentNode.getPath());
                    // The move fires a moving event at the old parent, removes the node, and then
                    // re-adds the same node object under the new parent, so its subtree is reused.
                    fireChildMoving(oldParentPath, childNode);
                    removeProjectDataRecord(childPath);
                    forceAdd(newParentNode, childNode);
                }
            }
        }
    }

    public final void add(ProjectDataRecord parentPdr, ProjectDataRecord childPdr) {
        ProjectTreeNode[] parentNodes = find(parentPdr);
        for (ProjectTreeNode parentNode : parentNodes) {
            // Parents that already hold the child are skipped, and unlike forceAdd no lazy event
            // is fired for them.
            ProjectTreeNode childNode = getChildNode(parentNode, childPdr);
            if (childNode == null) {
                add(parentNode, childPdr);
            }
        }
    }

    public final ProjectTreeNode add(final ProjectTreeNode parentNode, final ProjectDataRecord child) {

        final ProjectTreeNodeVisitor<ProjectTreeNode> visitor = new ProjectTreeNodeVisitor<ProjectTreeNode>() {

            public ProjectTreeNode visitRealized(RealizedTreeNode rtn) {
                // A realized parent builds a new realized child for the record and inserts it. A
                // virtual parent returns whatever child it already holds for the record, and no
                // event is fired.
                final RealizedTreeNode childNode = rtn.createRealized(child);
                return add(rtn, childNode);
            }

            public ProjectTreeNode visitVirtual(VirtualTreeNode vtn) {
                return vtn.getChild(child);
            }

        };
        return parentNode.accept(visitor);
    }

    private ProjectTreeNode add(final ProjectTreeNode parentNode, final ProjectTreeNode childNode) {
        final OnNodePair<ProjectTreeNode> onNodePair = new OnNodePair<ProjectTreeNode>() {

            public ProjectTreeNode runRealReal(RealizedTreeNode parentNode, RealizedTreeNode childNode) {
                final TreePath parentPath = new TreePath(parentNode.getPath());
                // insertOrReplace returns the index where the child now sits, and that index is
                // reported in the added event.
                int index = parentNode.insertOrReplace(childNode);
                fireChildAdded(parentPath, index, childNode);
                return childNode;
            }

            public ProjectTreeNode runRealVirt(RealizedTreeNode parentNode, VirtualTreeNode childNode) {
                // A virtual child under a realized parent is replaced by a realized node created
                // from its record.
                return add(parentNode, childNode.getProjectDataRecord());
            }

            public ProjectTreeNode runVirtReal(VirtualTreeNode parentNode, RealizedTreeNode childNode) {
                // Under a virtual parent, nothing is inserted or fired and the given child is
                // returned.
                return childNode;
            }

            public ProjectTreeNode runVirtVirt(VirtualTreeNode parentNode, VirtualTreeNode childNode) {
                return childNode;
            }

        };
        return onNodePair.run(parentNode, childNode);

    }


    protected final ProjectTreeNode getChildNode(final ProjectTreeNode parentNode, final ProjectDataRecord searchPdr) {
        return parentNode.getChild(searchPdr);
    }

    public final Comparator<TreePath> getPathComparator() {
        // Each call returns a new PathComparator.
        return new PathComparator();
    }

    public void setProject(AmpliconProject project) {
        // This only replaces the field; permission checks and getProject use the new value from
        // now on.
        this.project = project;
    }

    public AmpliconProject getProject() {
        return project;
    }

}
