/*
 * A tree node backed by a project data record, whose children are built lazily from the records a
 * subclass supplies. Until refreshChildren runs, getChildren, getChild and isLeaf answer with new
 * virtual nodes or straight from the child records. Methods passed allowInitialize true, and the
 * TreeNode accessors, force the children to be built. Built children live in a list sorted by the
 * shared comparator and in a map from record to node. insert, remove and replaceChild update both
 * together.
 */
package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreeNode;

public abstract class RealizedTreeNode extends AbstractProjectTreeNode implements TreeNode
{
	/**
	 * Shared by all nodes; the child list is sorted with it and binary-searched with it in insert,
	 * so both must use the same order.
	 */
	private static final ProjectTreeNodeComparator COMPARATOR = new ProjectTreeNodeComparator();
	
	/**
	 * False until refreshChildren completes; decides whether the built list or virtual nodes
	 * answer queries.
	 */
	private boolean isChildrenInitialized;
	
	private final ProjectDataRecord projectDataRecord;
	/**
	 * Stays null until confirmIndexAndProxiesAllocation runs, so a node with no child records may
	 * keep it null; readers below treat null as no children.
	 */
	private ArrayList<RealizedTreeNode> childNodeProxies;
	/**
	 * Kept in step with childNodeProxies: each node in the list is also the map value for its
	 * record.
	 */
	private Map<ProjectDataRecord, RealizedTreeNode> nodeIndex; // to speed up search of position
	private RealizedTreeNode parent;
	
	private static int getInsertionIndex(Comparator<ProjectTreeNode> comparator, List<? extends ProjectTreeNode> sortedNodes, ProjectTreeNode node)
	{		
		// binarySearch returns -(insertion point)-1 for an absent node, e.g. -3 for insertion
		// point 2, which -(i+1) recovers; a match returns its own index, so the new node goes in
		// front of the equal one.
		int i = Collections.binarySearch(sortedNodes, node, comparator);
		if(i >= 0)
			return i;
		return -(i+1);
	}
	
	public RealizedTreeNode(RealizedTreeNode parent, ProjectDataRecord projectDataRecord)
	{
		this.projectDataRecord = projectDataRecord;
		this.parent = parent;
		
		this.isChildrenInitialized = false;
		
		// With eager trees each new node builds its children at once and each child does the same,
		// so the whole subtree is built on construction; subclass overrides called from here run
		// before the subclass's instance fields are assigned.
		if (AmpliconProject.allowEagerTree())
			refreshChildren();
	}
	
	public final boolean isChildrenInitialized() { return isChildrenInitialized; }
	
	/**
	 * Allocates the list and the map together, so they are null or non-null as a pair.
	 */
	private final void confirmIndexAndProxiesAllocation() {
		if (childNodeProxies == null)
		{
			childNodeProxies = new ArrayList<RealizedTreeNode>(0);
			nodeIndex = new HashMap<ProjectDataRecord, RealizedTreeNode>(0);
		}
	}
	
	public final void refreshChildren() {
		
		// delete existing proxies
		if (childNodeProxies != null)
		{
			// The lists are reused; the old child nodes are dropped, not cleared recursively.
			childNodeProxies.clear();
			nodeIndex.clear();
		}			
		
		// create proxies
		Set<? extends PrimaryProjectDataRecord> childElements = getProjectChildElements();
		// With no child records nothing is allocated, leaving the lists null on a first build or
		// empty on a rebuild.
		if (childElements.size() > 0)
		{
			confirmIndexAndProxiesAllocation();
			
			childNodeProxies.addAll(proxy(childElements));
			childNodeProxies.trimToSize();
			
			// initialize index
			for (RealizedTreeNode proxy : childNodeProxies)
			{
				nodeIndex.put(proxy.getProjectDataRecord(), proxy);
			}
			
			// they *might* need to be sorted
			sort(childNodeProxies);
		}
		
		// Set even when there are no children, so later calls do not rebuild.
		isChildrenInitialized = true;		
	}
	
	private List<RealizedTreeNode> proxy(Collection<? extends PrimaryProjectDataRecord> records) {
		List<RealizedTreeNode> proxies = new ArrayList<RealizedTreeNode>(records.size());
		
		for (PrimaryProjectDataRecord pdr : records)
		{
			RealizedTreeNode node = createRealized((ProjectDataRecord) pdr);
			proxies.add(node);
		}
		
		return proxies;
	}

	
	public abstract RealizedTreeNode createRealized(ProjectDataRecord pdr);
	public final ProjectTreeNode createVirtual(ProjectDataRecord pdr) { return new VirtualTreeNode(getProject(), getComparator(), getChildRecordsProvider(), this, pdr); }
	protected abstract ChildRecordsProvider getChildRecordsProvider();
	/**
	 * Realized children are made only once this node's own children are built; otherwise virtual
	 * ones.
	 */
	public final ProjectTreeNode create(ProjectDataRecord pdr)
	{
		if(isChildrenInitialized)
		{
			return createRealized(pdr);
		} else 
		{
			return createVirtual(pdr);
		}
	}
	
	
	/**
	 * fetches the child elements (in an unsorted fashion; but possibly as a copy of the data)
	 */
	protected abstract Set<? extends PrimaryProjectDataRecord> getProjectChildElements();
	
	private void sort(List<RealizedTreeNode> list) { Collections.sort(list, COMPARATOR); }
	
	@Override
	public final String toString() {
		// Primary records show their name, other records their own toString, and a node without a
		// record shows "[N/A]".
		if (projectDataRecord instanceof PrimaryProjectDataRecord)
		{
			PrimaryProjectDataRecord primaryRecord = (PrimaryProjectDataRecord)projectDataRecord;
			return primaryRecord.getName();
		} else if (projectDataRecord != null)
		{
			return projectDataRecord.toString();
		}
		return "[N/A]";
	}
	
	private final List<RealizedTreeNode> getChildNodeProxies(boolean allowInitialize) {
		// With allowInitialize false, an unbuilt node returns null instead of building.
		if (!isChildrenInitialized && allowInitialize) refreshChildren();
		
		return childNodeProxies;
	}
	
	private final Map<ProjectDataRecord, RealizedTreeNode> getChildNodeIndex(boolean allowInitialize) {
		if (!isChildrenInitialized && allowInitialize) refreshChildren();
		
		return nodeIndex;
	}
	
	@Override
	public final Comparator<ProjectTreeNode> getComparator() { return COMPARATOR; }

	
	@Override
	public final ProjectDataRecord getProjectDataRecord() {
		return projectDataRecord;
	}

	public final AmpliconProject getProject() {
		ProjectDataRecord pdr = getProjectDataRecord();	
		if (pdr == null)
		{
			return null;
		}		
		return pdr.getAmpliconProject();
	}
	
	public final List<RealizedTreeNode> getRealizedChildren()
	{
		return getChildren(true);
	}
	
	public final List<RealizedTreeNode> getChildren(boolean allowInitialize)
	{
		List<RealizedTreeNode> children = getChildNodeProxies(allowInitialize);
		if (children == null)
			return Collections.emptyList();
		else
			return children;
	}
	
	@Override
	public final List<? extends ProjectTreeNode> getChildren()
	{
		// An unbuilt node answers with virtual nodes made from the current child records and stays
		// unbuilt.
		if (isChildrenInitialized)
		{
			return getRealizedChildren();
		} else {
			return getVirtualTreeNodes(getProject(),
				getComparator(),
				getChildRecordsProvider(),
				this,
				getProjectChildElements());
		}

	}
	
	public final RealizedTreeNode getRealizedChild(ProjectDataRecord childRecord) {
		return getChild(childRecord, true);
	}
	
	@Override
	public final ProjectTreeNode getChild(ProjectDataRecord childRecord) {
		if (isChildrenInitialized)
		{
			return getRealizedChild(childRecord);
		} else {
			// Checks the provider's current child records and wraps a match in a new
			// VirtualTreeNode on each call; nothing is cached.
			AmpliconProject project = projectDataRecord.getAmpliconProject();
			Set<? extends PrimaryProjectDataRecord> childRecords = getChildRecordsProvider().
					getChildRecords(
							project,
							this);

			if (childRecords.contains(childRecord))
				return new VirtualTreeNode(project, COMPARATOR, getChildRecordsProvider(), this, childRecord);

			return null;
		}		
	}
	
	public final int getIndex(ProjectDataRecord childRecord) {
		
		// Forces the children to be built, finds the node through the map, then its position
		// through the list.
		RealizedTreeNode node = getRealizedChild(childRecord);
		
		if (node == null)
			return -1;
		else
			return getIndex(node);
	}
	
	public final RealizedTreeNode getChild(ProjectDataRecord childRecord, boolean allowInitialize) {
		Map<ProjectDataRecord, RealizedTreeNode> index = getChildNodeIndex(allowInitialize);
		
		return (index == null) ? null : index.get(childRecord);
	}

	
	@Override
	public final TreeNode getChildAt(int childIndex) {
		return getChildAt(childIndex, true);
	}
	
	public final TreeNode getChildAt(int childIndex, boolean allowInitialize) {
		List<RealizedTreeNode> nodes = getChildNodeProxies(allowInitialize);
		// An allocated but empty list throws from List.get instead.
		if (nodes == null)
			throw new IndexOutOfBoundsException("Can't read position " + childIndex + " of empty list");		
		
		return nodes.get(childIndex);
	}
	
	@Override
	public final int getNumChildren() {
		return getChildCount(true);
	}
	
	@Override
	public final int getChildCount() {
		// Unlike getNumChildren, this counts virtual nodes when unbuilt, so it does not force
		// building.
		return getChildren().size();
	}
	
	public final int getChildCount(boolean allowInitialize) {
		return getChildren(allowInitialize).size();
	}
	
	@Override
	public final RealizedTreeNode getParentNode() {
		return parent;
	}
	
	@Override
	public final TreeNode getParent() {
		return parent;
	}

	@Override
	public final int getIndex(TreeNode node) { return getIndex(node, true); }

	@Override
	public final boolean hasChild(ProjectDataRecord record) {
		for (ProjectTreeNode child : getChildren())
		{
			if (record.equals(child.getProjectDataRecord()))
				return true;
		}
		
		return false;
	}
	
	@Override
	public final boolean hasChild(ProjectTreeNode node) {
		ProjectTreeNodeVisitor<Boolean> visitor = new ProjectTreeNodeVisitor<Boolean>() {

			@Override
			public Boolean visitRealized(RealizedTreeNode node) {
				// A realized node counts as a child when indexOf finds it in this node's built
				// list.
				return getIndex(node) >= 0;
			}

			@Override
			public Boolean visitVirtual(VirtualTreeNode node) {
				// A virtual node is matched by record, and the match forces this node's children
				// to be built.
				for (RealizedTreeNode child : RealizedTreeNode.this.getChildren(true))
				{
					if (child.getProjectDataRecord().equals(node.getProjectDataRecord()))
						return true;
				}
				return false;
			}};
			
		return node.accept(visitor);
	}

	public final int getIndex(TreeNode node, boolean allowInitialize) {
		List<RealizedTreeNode> children = getChildNodeProxies(allowInitialize);
		return (children == null) ? -1 : children.indexOf(node);
	}

	@Override
	public final boolean getAllowsChildren() { return true; }

	@Override
	public final boolean isLeaf() {
		if (isChildrenInitialized)
		{
			return (getNumChildren() <= 0);
		} else
		{
			// An unbuilt node checks the child records directly, so leaf status is known without
			// building children.
			return getProjectChildElements().isEmpty();
		}
	}

	@Override
	public final Enumeration<? extends TreeNode> children() {
		return children(true);
	}
	
	public final Enumeration<? extends TreeNode> children(boolean allowInitialize)
	{
		List<RealizedTreeNode> children = getChildNodeProxies(allowInitialize);
		if (children == null)
		{
			List<RealizedTreeNode>result = Collections.emptyList(); 
			
			return Collections.enumeration(result);
		}
		
		return Collections.enumeration(children);
	}


	@Override
	public final <T> T accept(ProjectTreeNodeVisitor<T> visitor) {
		return visitor.visitRealized(this);
	}
	
	private void removeChildren()
	{
		if (childNodeProxies != null)
		{
			// Clears the whole subtree depth-first before emptying this node's own list and map.
			for (RealizedTreeNode child : childNodeProxies)
				child.removeChildren();
	
			childNodeProxies.clear();
			nodeIndex.clear();
		}
	}
	
	public final int insert(RealizedTreeNode node)
	{
		// Keeps the lists non-null even if the build below finds no child records; on an unbuilt
		// node, getChildNodeProxies(true) first rebuilds from the project, and only then is the
		// node added.
		confirmIndexAndProxiesAllocation();
		
		List<RealizedTreeNode>childNodeProxiesRef = getChildNodeProxies(true);
		Map<ProjectDataRecord, RealizedTreeNode>nodeIndexRef = getChildNodeIndex(true);
		
		int insertionIndex = getInsertionIndex(COMPARATOR, childNodeProxiesRef, node);
		childNodeProxiesRef.add(insertionIndex, node);
		nodeIndexRef.put(node.getProjectDataRecord(), node);
		// Reparents the node, which may have been created under another parent.
		node.parent = this;
		
		return insertionIndex;
	}
	
	public final void remove(RealizedTreeNode removingChildNode)
	{
		if (childNodeProxies != null)
		{
			List<RealizedTreeNode>childNodeProxiesRef = getChildNodeProxies(true);
			Map<ProjectDataRecord, RealizedTreeNode>nodeIndexRef = getChildNodeIndex(true);
			
			childNodeProxiesRef.remove(removingChildNode);
			nodeIndexRef.remove(removingChildNode.getProjectDataRecord());
		}		
	}
	
	public final int insertOrReplace(RealizedTreeNode node)
	{
		// An unbuilt node leaves the node unattached and returns -1; its children are read from
		// the project when first built.
		if (isChildrenInitialized)
		{
			ProjectDataRecord record = node.getProjectDataRecord();
			if (hasChild(record))
				return replaceChild(node.getProjectDataRecord(), node);
			
			return insert(node);
		} else {
			return -1;
		}
	}

	public final int replaceChild(ProjectDataRecord record, RealizedTreeNode node)
	{
		assert(isChildrenInitialized);
		
		if (isChildrenInitialized)
		{
			// Finds the slot of the current node for this record; the new node takes that slot
			// without re-checking the list order against COMPARATOR.
			int index = getIndex(record); 
			assert(index >= 0);
			
			if (index >= 0)
			{
				childNodeProxies.set(index, node);
				nodeIndex.put(record, node);	
				node.parent = this;
				
				return index;
			}
			return -1;
		}
		return -1;
		
	}
	
	
	public static ProjectDataRecordType getTreeContextType(ProjectTreeNode node){
		// Only these four root node classes are recognised; any other node yields undefined.
		ProjectDataRecordType type = ProjectDataRecordType.undefined;
		
		if (node instanceof ReferenceSequenceRootedTreeNode)
		{
			type = ProjectDataRecordType.PdrReferenceSequence;
		} else if (node instanceof ReadDataRootedTreeNode)
		{
			type = ProjectDataRecordType.PdrReadDataGroup;
		} else if (node instanceof SamplesRootedTreeNode)
		{
			type = ProjectDataRecordType.PdrSample;
		} else if (node instanceof MIDGroupRootedTreeNode)
		{
			type = ProjectDataRecordType.PdrMIDGroup;
		}
		
		return type;
	}

}
