package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Behaviour shared by realized and virtual project tree nodes.
 */
public abstract class AbstractProjectTreeNode implements ProjectTreeNode {

    /**
     * Builds the chain of nodes from the root (the first node without a parent) down to this node.
     */
    @Override
    public final ProjectTreeNode[] getPath() {
        final LinkedList<ProjectTreeNode> path = new LinkedList<ProjectTreeNode>();
        for (ProjectTreeNode node = this; node != null; node = node.getParentNode()) {
            // Walking up from this node and adding each one at the front puts the root first and
            // this node last; a node without a parent gives a one-element path.
            path.addFirst(node);
        }
        return path.toArray(new ProjectTreeNode[path.size()]);
    }

    /**
     * Makes one virtual node per record, all under the given parent, sorted by the comparator.
     * 
     * @param project the project of the records
     * @param comparator the order of the returned nodes, also given to each node for its children
     * @param childRecordsProvider the provider each node uses for its own children
     * @param parent the parent of the new nodes
     * @param records the records to wrap
     * @return a new sorted list of new nodes
     */
    public static List<? extends ProjectTreeNode> getVirtualTreeNodes(
            final AmpliconProject project,
            final Comparator<ProjectTreeNode> comparator,
            final ChildRecordsProvider childRecordsProvider,
            final ProjectTreeNode parent,
            final Set<? extends PrimaryProjectDataRecord> records) {
        final List<ProjectTreeNode> nodes = new ArrayList<ProjectTreeNode>(records.size());
        for (final PrimaryProjectDataRecord record : records) {
            // Every new node gets the same comparator and provider, so its own children are found
            // and ordered the same way as these siblings.
            nodes.add(new VirtualTreeNode(project, comparator, childRecordsProvider, parent,
                    (ProjectDataRecord) record));
        }
        // The set's iteration order is not relied on; the list is sorted once here, and an empty
        // set gives an empty list.
        Collections.sort(nodes, comparator);
        return nodes;
    }
}
