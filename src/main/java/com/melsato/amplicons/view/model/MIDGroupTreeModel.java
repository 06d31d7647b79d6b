/*
 * Keeps a tree of the project description, its MID groups and its MID sequences in step with
 * project events. The root node holds the description, and MID groups and ungrouped sequences sit
 * directly under it, while a grouped sequence sits under its group. Addition, change and removal
 * events are filtered by containsDataType and then become addToRoot, forceAdd or
 * removeProjectDataRecord calls on the base model. A change of a sequence's group is handled as a
 * move. find looks groups up as children of the root.
 */
package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ProjectProperty;
import com.melsato.observer.AdditionEvent;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.RemovalEvent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MIDGroupTreeModel extends ProjectDataRecordTreeModel {
	private static final Log LOG = LogFactory.getLog(MIDGroupTreeModel.class);
	
	public MIDGroupTreeModel(final AmpliconProject p) {
		super(p);
	}
	
	@Override
	protected final RealizedTreeNode createRoot() {
		// The root has no parent and holds the project description; find relies on the root's
		// record being this description.
		return new MIDGroupRootedTreeNode(null, getProject().getAmpliconProjectDescription());
	}
	
	@Override
	public final boolean containsDataType(final Object pdrObj) {
		// Only a description, a MID group or a MID sequence gives true; anything else, including
		// null, gives false, and the receive methods use that to ignore the event.
		return ((pdrObj instanceof ProjectDataRecord) &&
				(pdrObj instanceof AmpliconProjectDescription ||
				 pdrObj instanceof MIDGroup ||
				 pdrObj instanceof MIDSequence));
	}
	
	public final void receiveAddition(final AdditionEvent additionEvent) {
		final ProjectDataRecord addObject = (ProjectDataRecord) additionEvent.getAddedObject();
		if (!containsDataType(addObject)) {
			return;
		}
		final Object sourceObj = additionEvent.getSource();
		
		// A group added to the project always goes directly under the root.
		if ( (sourceObj instanceof AmpliconProject) && (addObject instanceof MIDGroup) ) {
			addToRoot(addObject);
		}
		else if ( (sourceObj instanceof AmpliconProject) && (addObject instanceof MIDSequence) ) {
			final MIDSequence midSequence = (MIDSequence) addObject;
			final MIDGroup midGroup = midSequence.getMIDGroup();
			// A sequence with no group goes under the root; otherwise it is forced under its
			// group's node.
			if (midGroup == null) {
				addToRoot(addObject);
			}
			else {
				forceAdd(midGroup, midSequence);
			}
		}
		else if ( (addObject instanceof PrimaryProjectDataRecord) &&
				(sourceObj instanceof ProjectDataRecord) ) {
			defunctAdd((ProjectDataRecord) sourceObj, addObject);
		}
	}
	
	@Override
	public final void receiveChange(final ChangeEvent changeEvent) {
		final Object changedObject = changeEvent.getSource();
		if (!containsDataType(changedObject)) {
			return;
		}
		if (changedObject instanceof ProjectDataRecord) {
			// A change of a sequence's group moves nodes, so it gets its own handling; other
			// property changes go to the base model.
			if (changeEvent.getProperty() == ProjectProperty.MIDSequenceMIDGroup) {
				receiveMIDSequenceMIDGroupAssociationChange(changeEvent);
			}
			else {
				super.receiveChange(changeEvent);
			}
		}
	}
	
	public final void receiveRemoval(final RemovalEvent removalEvent) {
		final List<TreePath> removalPaths = new ArrayList<TreePath>(4);
		final ProjectDataRecord removedObject = (ProjectDataRecord) removalEvent.getRemovedObject();
		if (!containsDataType(removedObject)) {
			return;
		}
		// All paths are gathered before any node is removed, so the removals run over a fixed set
		// of paths.
		for (final TreePath p : getTreePaths(removedObject)) {
			removalPaths.add(p);
		}
		for (final TreePath p : removalPaths) {
			removeProjectDataRecord(p);
		}
	}
	
	private void receiveMIDSequenceMIDGroupAssociationChange(final ChangeEvent changeEvent) {
		final ProjectDataRecord changedObject = (ProjectDataRecord) changeEvent.getSource();
		// Records that are no longer active are not moved.
		if (!changedObject.isActiveRecord()) {
			return;
		}
		if (changedObject instanceof MIDSequence) {
			final MIDSequence uidSequence = (MIDSequence) changedObject;
			final MIDGroup fromGroup = (MIDGroup) changeEvent.getOldValue();
			final MIDGroup toGroup = (MIDGroup) changeEvent.getNewValue();
			// This is a reference comparison: moving a sequence to the group it is already in, or
			// from no group to no group, leaves the tree untouched.
			if (fromGroup == toGroup) {
				return;
			}
			// Move the sequence: drop its current nodes, then re-add under the new group or the root
			for (final TreePath p : getTreePaths(uidSequence)) {
				removeProjectDataRecord(p);
			}
			// A null new group means the sequence has been ungrouped, so it goes back under the
			// root.
			if (toGroup != null) {
				forceAdd(toGroup, uidSequence);
			}
			else {
				addToRoot(uidSequence);
			}
		}
	}
	
	@Override
	public final ProjectTreeNode[] find(final ProjectDataRecord findPdr) {
		if (findPdr instanceof MIDGroup) {
			final AmpliconProjectDescription apd = ((MIDGroup)findPdr).getAmpliconProject().getAmpliconProjectDescription();
			// Recursing with the description reaches the branch below, which yields either the
			// root alone or nothing.
			final ProjectTreeNode[] descriptionNodes = find(apd);
			// Without a single root match the group cannot be looked up as a child of the root, so
			// the base search is used instead.
			if (descriptionNodes.length != 1) {
				LOG.debug("Looking for APD got back "+descriptionNodes.length+" answers");
				return super.find(findPdr);
			}
			// Groups are only looked for as direct children of the root; a missing node gives an
			// empty array, not null.
			final ProjectTreeNode groupNode = getChildNode(descriptionNodes[0], findPdr);
			return (groupNode == null) ? new ProjectTreeNode[0] : new ProjectTreeNode[]{groupNode};
		}
		else if (findPdr instanceof MIDSequence) {
			// A sequence can sit under a group or under the root, so the base search handles it.
			return super.find(findPdr);
		}
		else if (findPdr instanceof AmpliconProjectDescription) {
			final ProjectTreeNode root = (ProjectTreeNode)getRoot();
			if (root.getProjectDataRecord() == findPdr) {
				return new ProjectTreeNode[]{root};
			}
			else {
				return new ProjectTreeNode[0];
			}
		}
		else {
			// Other record types give an empty result, which matches containsDataType.
			return new ProjectTreeNode[0];
		}
	}
}
