/*
 * Builds a tree node that stores no children. Each child query asks the ChildRecordsProvider for
 * this node's current child records and wraps them in new VirtualTreeNode instances whose parent
 * is this node. Because nodes are recreated on every query, equality is by value: equals and
 * hashCode combine the same five fields. So a node built twice for the same record under an equal
 * parent compares equal. Visitors are dispatched to visitVirtual.
 */
package com.melsato.amplicons.view.model;

import com.melsato.HashCodeGenerator;
import com.melsato.HashCodeGeneratorImpl;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class VirtualTreeNode extends AbstractProjectTreeNode {

    private final AmpliconProject project;
    private final Comparator<ProjectTreeNode> comparator;
    private final ChildRecordsProvider childRecordsProvider;
    private final ProjectTreeNode parent;
    private final ProjectDataRecord record;

    public VirtualTreeNode(
        final AmpliconProject project,
        final Comparator<ProjectTreeNode> comparator,
        final ChildRecordsProvider childRecordsProvider,
        final ProjectTreeNode parent,
        final ProjectDataRecord record
    ) {
        this.project = project;
        this.comparator = comparator;
        this.childRecordsProvider = childRecordsProvider;
        this.parent = parent;
        this.record = record;
    }

    /**
     * Calls the provider afresh each time without caching. getNumChildren, hasChild, getChild and
     * getChildren each reflect the provider's answer at the moment of the call, and each repeats
     * the provider's work.
     */
    private Set<? extends PrimaryProjectDataRecord> getChildRecords() {
        final Set<? extends PrimaryProjectDataRecord> childRecords =
            childRecordsProvider.getChildRecords(project, this);
        return childRecords;
    }

    @Override
    public <T> T accept(final ProjectTreeNodeVisitor<T> visitor) {
        return visitor.visitVirtual(this);
    }

    /**
     * Equality covers provider, comparator, parent, project and record. When the parent is itself
     * a VirtualTreeNode the parent check recurses up the chain, so two nodes match only if their
     * ancestry matches too.
     */
    @Override
    public boolean equals(final Object other) {
        if (other instanceof VirtualTreeNode) {
            final VirtualTreeNode otherNode =
                (VirtualTreeNode) other;
            return childRecordsProvider
                .equals(otherNode.childRecordsProvider) &&
                comparator.equals(otherNode.comparator) &&
                parent.equals(otherNode.parent) &&
                project.equals(otherNode.project) &&
                record.equals(otherNode.record);
        } else {
            return false;
        }
    }

    /**
     * Returns null when the provider does not list the record as a child. Otherwise it returns a
     * new node that shares this node's project, comparator and provider and has this node as its
     * parent.
     */
    @Override
    public ProjectTreeNode getChild(final ProjectDataRecord record) {
        final Set<? extends PrimaryProjectDataRecord> childRecords =
            getChildRecords();
        if (childRecords.contains(record)) {
            return new VirtualTreeNode(
                project,
                comparator,
                childRecordsProvider,
                this,
                record
            );
        } else {
            return null;
        }
    }

    /**
     * Child nodes are rebuilt from the provider's current records on each call, with this node as
     * their parent.
     */
    @Override
    public List<? extends ProjectTreeNode> getChildren() {
        return getVirtualTreeNodes(
            project,
            comparator,
            childRecordsProvider,
            this,
            getChildRecords()
        );
    }

    @Override
    public Comparator<ProjectTreeNode> getComparator() {
        return comparator;
    }

    @Override
    public int getNumChildren() {
        return getChildRecords().size();
    }

    @Override
    public ProjectTreeNode getParentNode() {
        return parent;
    }

    @Override
    public ProjectDataRecord getProjectDataRecord() {
        return record;
    }

    @Override
    public boolean hasChild(final ProjectDataRecord record) {
        return getChildRecords().contains(record);
    }

    /**
     * Checks by record only, so any node wrapping a child record counts, whatever its own type or
     * parent.
     */
    @Override
    public boolean hasChild(final ProjectTreeNode node) {
        return hasChild(node.getProjectDataRecord());
    }

    /**
     * Hashes exactly the fields that equals compares, so equal nodes get equal hashes; the
     * constructor argument seeds the generator. Hashing the parent recurses just as equals does.
     */
    @Override
    public int hashCode() {
        final HashCodeGenerator generator =
            new HashCodeGeneratorImpl(55441);
        generator.incorporate(childRecordsProvider.hashCode());
        generator.incorporate(comparator.hashCode());
        generator.incorporate(parent.hashCode());
        generator.incorporate(project.hashCode());
        generator.incorporate(record.hashCode());
        return generator.getHashCode();
    }

    /**
     * Primary records render as "V:" plus the name, followed by the node's fields in brackets with
     * the parent's own toString nested inside; other records fall back to the record's toString.
     */
    @Override
    public String toString() {
        if (record instanceof PrimaryProjectDataRecord) {
            final PrimaryProjectDataRecord pdr =
                (PrimaryProjectDataRecord) record;
            return "V:" + pdr.getName() +
                " [" + childRecordsProvider + ", " + comparator + ", " +
                parent + ", " + project + ", " + record + "]";
        } else {
            return record.toString();
        }
    }

}
