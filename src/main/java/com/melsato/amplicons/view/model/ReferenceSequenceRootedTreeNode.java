/*
 * Tree node for the reference-sequence view: its children come from
 * ReferenceSequenceChildRecordsProvider, and each child is again a node of this class with this
 * node as parent.
 */
package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;

import java.util.Set;

public class ReferenceSequenceRootedTreeNode extends RealizedTreeNode
{
	
	/**
	 * Static, so it is ready when the superclass constructor calls getProjectChildElements while
	 * building an eager tree.
	 */
	private static final ChildRecordsProvider childRecordsProvider = new ReferenceSequenceChildRecordsProvider();
	
	public ReferenceSequenceRootedTreeNode(RealizedTreeNode parent, ProjectDataRecord pdr)
	{
		super(parent, pdr);
	}

	@Override
	public final RealizedTreeNode createRealized(ProjectDataRecord pdr) {
		return new ReferenceSequenceRootedTreeNode(this, pdr);
	}

	@Override
	protected final ChildRecordsProvider getChildRecordsProvider() {
		return childRecordsProvider;
	}
	
	@Override
	protected final Set<? extends PrimaryProjectDataRecord> getProjectChildElements()
	{
		return childRecordsProvider.getChildRecords(getProject(), this);
	}

}
