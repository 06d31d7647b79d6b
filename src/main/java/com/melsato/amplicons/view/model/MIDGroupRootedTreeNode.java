/*
 * Builds the MID tree as a tree node. Every child made by createRealized is again this type, so
 * the whole tree asks one shared provider for its children, passing its project and itself.
 */
package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;

import java.util.Set;

/**
 * Tree node of the MID tree, whose children all come from MIDGroupChildRecordsProvider.
 */
public class MIDGroupRootedTreeNode extends RealizedTreeNode {

    /**
     * One static instance serves every node, so providers compared by identity always match.
     */
    private static final ChildRecordsProvider childRecordsProvider = new MIDGroupChildRecordsProvider();

    public MIDGroupRootedTreeNode(final RealizedTreeNode parent, final ProjectDataRecord pdr) {
        super(parent, pdr);
    }

    @Override
    public final RealizedTreeNode createRealized(final ProjectDataRecord pdr) {
        return new MIDGroupRootedTreeNode(this, pdr);
    }

    @Override
    protected final ChildRecordsProvider getChildRecordsProvider() {
        return childRecordsProvider;
    }

    @Override
    protected final Set<? extends PrimaryProjectDataRecord> getProjectChildElements() {
        return childRecordsProvider.getChildRecords(getProject(), this);
    }
}
