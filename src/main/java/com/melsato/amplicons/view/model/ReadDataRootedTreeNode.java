package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;

import java.util.Set;

/**
 * RealizedTreeNode class for nodes of a tree model of a project that is grouped by read data group.
 */
public class ReadDataRootedTreeNode extends RealizedTreeNode {

	/**
	 * One provider instance is shared by all nodes of this class, so it must hold no per-node
	 * state.
	 */
	private static final ChildRecordsProvider childRecordsProvider = new ReadDataGroupChildRecordsProvider();
	
	/**
	 * Constructor. Creates an instance of this class around the specified parent tree node and dataRecord that this tree node will refer to.
	 * @param parent
	 * @param projectDataRecord
	 */
	public ReadDataRootedTreeNode(final RealizedTreeNode parent, final ProjectDataRecord projectDataRecord) {
		super(parent, projectDataRecord);
	}

	@Override
	/**
	 * Creates a new ReadDataRootedTreeNode with this instance as the parent of the new instance.
	 */
	public final RealizedTreeNode createRealized(final ProjectDataRecord projectDataRecord) {
		// Child nodes are built with this class so that the whole tree uses the read-data-group
		// provider.
		return new ReadDataRootedTreeNode(this, projectDataRecord);
	}

	/**
	 * Returns the ReadDataGroupChildRecordsProvider that is associated with this class of instance.
	 */
	@Override
	protected final ChildRecordsProvider getChildRecordsProvider() {
		return childRecordsProvider;
	}

	@Override
	protected final Set<? extends PrimaryProjectDataRecord> getProjectChildElements() { 
		
		// Child records are computed fresh from the project on each call, based on this node's
		// position.
		return childRecordsProvider.getChildRecords(getProject(), this);
		
	}
	
}
