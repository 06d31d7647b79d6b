/*
 * Keeps a tree of project records in step with project events: the project description at the
 * root, read data groups beneath it, then read data, then muxes or samples, with samples under
 * muxes and amplicons at the leaves. receiveAddition, receiveRemoval and receiveChange first
 * filter by record type, then choose a branch by the runtime type of the record. Removals gather
 * TreePaths first and delete them only after every walk is done. Beneath a mux node, amplicons
 * hang either directly or under the samples the mux is mapped to, and the add helpers choose
 * between these two layouts. Every handler locates existing nodes through find, which knows where
 * each record type can sit in this hierarchy.
 */
package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxMapTuple;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecordType;
import com.melsato.amplicons.project.ProjectProperty;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.ReadDataMuxAmpliconTuple;
import com.melsato.amplicons.project.ReadDataMuxTuple;
import com.melsato.amplicons.project.ReadDataSampleAmpliconTuple;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SampleAmpliconTuple;
import com.melsato.observer.AdditionEvent;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.RemovalEvent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a heirarchical outline of project data records so that they are grouped by read data group, read data, mux or sample, and finally amplicon data records.
 */
public class ReadDataGroupTreeModel extends ProjectDataRecordTreeModel {

	private static final Log LOG = LogFactory.getLog(ReadDataGroupTreeModel.class);
	
	/**
	 * Constructor. Creates an instance of the tree model around the specified AmpliconProject
	 * @param project
	 */
	public ReadDataGroupTreeModel(final AmpliconProject project) {
		super(project);
	}
	
	/**
	 * Creates a new, unassociated ReadDataRootedTreeNode, suitable for root construction.
	 */
	@Override
	protected final RealizedTreeNode createRoot() {
		// The root has no parent and wraps the project description; find matches this root to a
		// description by reference identity.
		return new ReadDataRootedTreeNode(null, getProject().getAmpliconProjectDescription());
	}

	/**
	 * Restricts incomming project data records to data record types that are of interest to a ReadDataGroup-oriented tree model (ReadDataGoup and it's children)
	 */
	@Override
	public final boolean containsDataType(final Object obj) {
		// Used as the first guard in all three receive methods, so events about any other record
		// type leave the tree untouched; a null argument fails the first instanceof test and
		// returns false.
		return obj instanceof ProjectDataRecord && ( obj instanceof AmpliconProjectDescription || obj instanceof ReadDataGroup || obj instanceof ReadData || obj instanceof SampleAmpliconTuple || obj instanceof ReadDataMuxTuple || obj instanceof Mux || obj instanceof ReadDataSampleAmpliconTuple || obj instanceof Sample || obj instanceof Amplicon || obj instanceof MuxMapTuple || obj instanceof ReadDataMuxAmpliconTuple );
	}

	@SuppressWarnings("unchecked")
	public final void receiveAddition(final AdditionEvent<AmpliconProject> event) {
		// This cast runs before the type filter, so the event's added object must already be a
		// ProjectDataRecord.
		ProjectDataRecord addObject = (ProjectDataRecord) event.getAddedObject();
		Object sourceObj = event.getSource();
		
		if(!containsDataType(addObject)){
			// if the tree doesn't care about this type, don't act
			return;
		}
		
		// The source is checked before the added object's type, so any addition reported by a
		// primary record goes to defunctAdd, even when the added object matches one of the later
		// branches.
		if(sourceObj instanceof PrimaryProjectDataRecord){
		
			defunctAdd((ProjectDataRecord) sourceObj, addObject);
		
		}else if(sourceObj instanceof AmpliconProject && addObject instanceof ReadDataGroup){
			
			// Only a read data group added directly by the project is attached under the root.
			addToRoot(addObject);
			
		}else if(addObject instanceof ReadData){
			// add the read data to it's read data group
			ReadData readData = (ReadData)addObject;
			// The read data is attached beneath the node of the group it currently reports.
			forceAdd(readData.getReadDataGroup(), readData);
			
		}else if(addObject instanceof ReadDataSampleAmpliconTuple){
			
			// The cast selects the matching private add overload; each overload walks from the
			// read data group node down to the right branch.
			ReadDataSampleAmpliconTuple tuple = (ReadDataSampleAmpliconTuple)addObject;
			// add the amplicon data to the appropriate branches of the tree model:
			add(tuple);
			
		}else if(addObject instanceof ReadDataMuxAmpliconTuple){
			
			ReadDataMuxAmpliconTuple tuple = (ReadDataMuxAmpliconTuple)addObject;
			// add the amplicon data to the appropriate branches of the tree model:
			add(tuple);

		}else if(addObject instanceof ReadDataMuxTuple){
			
			// add the mux data to the appropriate branches of the tree model:
			ReadDataMuxTuple mdt = (ReadDataMuxTuple)addObject;
			add(mdt);
			
		}else if(addObject instanceof MuxMapTuple){

			MuxMapTuple mmt = (MuxMapTuple)addObject;
			add(mmt);
		}
		
	}

	/**
	 * Paths are collected in removalPaths and removed only after every walk finishes, so no node's
	 * child list changes while it is being iterated.
	 */
	@SuppressWarnings("unchecked")
	public final void receiveRemoval(final RemovalEvent event) {
		// remove the removed objects from the project:
		List<TreePath> removalPaths = new ArrayList<TreePath>(4);
		
		// As in receiveAddition, the removed object must be a ProjectDataRecord before the filter
		// runs.
		ProjectDataRecord removedObject = (ProjectDataRecord) event.getRemovedObject();
	
		if(!containsDataType(removedObject)){
			
			// if the modle doesn't care about this data type, drop it
			return;

		}

		if(removedObject instanceof ReadDataMuxTuple){
			
			ReadDataMuxTuple removedMDT = (ReadDataMuxTuple) removedObject;
			
			// find on a read data returns at most one node; the mux beneath it is matched with
			// equals.
			for(ProjectTreeNode readDataNode : find(removedMDT.getReadData())){
			
				Mux mux = removedMDT.getMux();

				for(ProjectTreeNode pdrNode : readDataNode.getChildren()) {

					if (pdrNode.getProjectDataRecord().equals(mux)) {

						removalPaths.add(new TreePath(pdrNode.getPath()));

					}
				}

			}

		}else if(removedObject instanceof MuxMapTuple){

			// Gives the sample node under each mux node reached through the mux's read data; see
			// getRemovalPaths.
			removalPaths.addAll(getRemovalPaths((MuxMapTuple)removedObject));

		}else if(removedObject instanceof ReadDataMuxAmpliconTuple){
			
			ReadDataMuxAmpliconTuple removedMDT = (ReadDataMuxAmpliconTuple) removedObject;

			Amplicon removedAmplicon = removedMDT.getAmplicon();
			
			Mux mux = removedMDT.getMux();

			for(ProjectTreeNode readDataNode : find(removedMDT.getReadData())){

				for(ProjectTreeNode pdrNode : readDataNode.getChildren()){

					if(pdrNode.getProjectDataRecord().equals(mux)){

						for(ProjectTreeNode pdrSampleNode : pdrNode.getChildren()){

							// Every child of a mux node is assumed to be a primary record whose
							// type tells an amplicon apart from a sample.
							PrimaryProjectDataRecord ppdr = (PrimaryProjectDataRecord) pdrSampleNode.getProjectDataRecord();
							
							// An amplicon that hangs directly under the mux is matched by
							// reference; one that hangs under a sample is matched one level lower,
							// with equals.
							if(ppdr.getType() == ProjectDataRecordType.PdrAmplicon){
							
								if(ppdr == removedAmplicon){
									
									removalPaths.add(new TreePath(pdrSampleNode.getPath()));
									
								}
								
							}else{
								
								for(ProjectTreeNode pdrAmpliconNode : pdrSampleNode.getChildren()){
								
									if(pdrAmpliconNode.getProjectDataRecord().equals(removedAmplicon)){
									
										removalPaths.add(new TreePath(pdrAmpliconNode.getPath()));
										
									}
									
								}
								
							}
							
						}

					}
					
				}
				
			}
			
		}else if(removedObject instanceof SampleAmpliconTuple){
			
			SampleAmpliconTuple removedSAT = (SampleAmpliconTuple)removedObject;
			
			// find on a sample returns sample nodes both under mux nodes and directly under read
			// data nodes, so the amplicon is dropped from every such place.
			for(ProjectTreeNode pdrNode : find(removedSAT.getSample())){
							
				Amplicon amplicon = removedSAT.getAmplicon();
				
				for(ProjectTreeNode ampliconNode : pdrNode.getChildren()){
					
					if(ampliconNode.getProjectDataRecord().equals(amplicon)){

						removalPaths.add(new TreePath(ampliconNode.getPath()));
					
					}
					
				}

			}

		}else if(removedObject instanceof ReadDataSampleAmpliconTuple){
		
			ReadDataSampleAmpliconTuple removedRDSAT = (ReadDataSampleAmpliconTuple)removedObject;
			
			ReadData rd = removedRDSAT.getReadData();
			
			ReadDataGroup rdg = rd.getReadDataGroup();
			
			for(ProjectTreeNode rdgNode : find(rdg)){
				
				for(ProjectTreeNode rdNode : rdgNode.getChildren()){
				
					Sample sample = removedRDSAT.getSample();

					Amplicon amplicon = removedRDSAT.getAmplicon();
					
					for(ProjectTreeNode sampleNode : rdNode.getChildren()){
					
						// Both the sample and the read data must match, because every read data
						// node of the group is walked.
						if(sampleNode.getProjectDataRecord().equals(sample) && rdNode.getProjectDataRecord().equals(rd)){
						
							ProjectTreeNode ampliconNode = getChildNode(sampleNode, amplicon);
							
							if(ampliconNode != null) {
								
								removalPaths.add(new TreePath(ampliconNode.getPath()));

							}
							
							// The sample node is also removed when it has no children, or when its
							// only child is the amplicon just queued. Example: a sample holding
							// amplicon A, with A's path the single entry so far, gives size 1 and
							// one child, so the sample path is queued after A's. The size test
							// counts every path collected in this call, not only paths under this
							// sample.
							if(sampleNode.getNumChildren() == 0 || (sampleNode.getNumChildren() == 1 && (removalPaths.size()==1))){
							
								removalPaths.add(new TreePath(sampleNode.getPath()));
								
							}

						}

					}
					
				}
				
			}

		}else{

			// Any other handled type is located through the inherited getTreePaths.
			for(TreePath path : getTreePaths(removedObject)){

				removalPaths.add(path);

			}
			
		}

		for(TreePath path : removalPaths){

			removeProjectDataRecord(path);

		}
	
		// The check runs after removal, against the mux's current sample set in the project; when
		// no samples remain, every node of that mux has its children rebuilt by refreshChildren.
		if(removedObject instanceof MuxMapTuple){

			Mux mux = ((MuxMapTuple)removedObject).getMux();

			// if there are no more samples associated with this mux, 
			// then the children of its nodes need to be refreshed

			if(mux.getSamples().size()==0){
			
				ProjectTreeNode[] nodes = find(mux);
				
				for(ProjectTreeNode node : nodes){
					
					refreshChildren(node);
					
				}
			
			}
			
		}
		
	}
	
	@Override
	public final void receiveChange(final ChangeEvent changeEvent) {
		
		// The changed record is the event source; property values are read later by the specific
		// handlers.
		Object changed = changeEvent.getSource();
		
		if(!containsDataType(changed)){
			
			// if this tree model doesn't care about this object's type, drop it:
			return;
		}
		
		if(changed instanceof ProjectDataRecord){
			
			// Only these two properties get dedicated handling; any other change of a handled
			// record goes to the superclass.
			if(changeEvent.getProperty() == ProjectProperty.ReadDataReadDataGroup){
				
				receiveReadDataReadDataGroupAssociationChange(changeEvent);
				
			}else if(changeEvent.getProperty() == ProjectProperty.MuxMapTupleSample){
				
				// if the sample in a MuxMapTuple is changed, the sample nodes beneath the mux nodes need to be updated:
				receiveMuxMapTupleSampleUpdate(changeEvent);

			}else{
				super.receiveChange(changeEvent);
			}
			
		}

	}

	@SuppressWarnings("unchecked")
	private void receiveMuxMapTupleSampleUpdate(final ChangeEvent changeEvent) {
		
		// The instanceof test below repeats the caller's property check, so direct calls with
		// other events do nothing.
		ProjectDataRecord changed = (ProjectDataRecord) changeEvent.getSource();
		ProjectProperty property = (ProjectProperty) changeEvent.getProperty();
		
		if(changed instanceof MuxMapTuple && property == ProjectProperty.MuxMapTupleSample){
			
			MuxMapTuple mmt = (MuxMapTuple)changed;
			Mux mux = mmt.getMux();

			Sample oldSample = (Sample) changeEvent.getOldValue();
			Sample newSample = (Sample) changeEvent.getNewValue();
			
			// The same sample, or null on both sides, leaves the tree as it is.
			if(oldSample == newSample){
				
				return;
				
			}
			
			// find all the nodes reprisiting this mux:
			List<ProjectTreeNode> relevantMuxNodes = new ArrayList<ProjectTreeNode>();

			// define whether there are any removals that need to be calculated:
			boolean shouldDelete = false;
			
			if(oldSample != null){
			
				// Old sample nodes are removed only when the mux no longer lists the sample.
				// Example: if two tuples map the mux to S1 and one changes to S2, S1 is still in
				// getSamples, so S1's nodes stay and S2 is added beside them.
				if( ! mux.getSamples().contains(oldSample) ){
				
					shouldDelete = true;
					
				}
				
			}
			
			List<TreePath> removalPaths = new ArrayList<TreePath>();
			
			for(ReadData readData : mux.getReadDatas()){

				ReadDataGroup rdg = readData.getReadDataGroup();
				if(rdg == null){
					continue;
				}
				
				// The walk goes root, group, read data, mux through getChildNode, and any missing
				// level skips that read data.
				ProjectTreeNode rdgNode = getChildNode((RealizedTreeNode)getRoot(), rdg);
				if(rdgNode == null){
					continue;
				}
				
				ProjectTreeNode readDataNode = getChildNode(rdgNode, readData);
				if(readDataNode == null){
					continue;
				}
				
				ProjectTreeNode muxNode = getChildNode(readDataNode, mux);
				if(muxNode == null){
					continue;
				}
				
				// Mux nodes are recorded before the deletion check, so the new sample is added
				// even when nothing is removed.
				relevantMuxNodes.add(muxNode);

				if(shouldDelete){
				
					ProjectTreeNode sampleNode = getChildNode(muxNode, oldSample);
					
					if(sampleNode == null){
						continue;
					}
					
					removalPaths.add(new TreePath(sampleNode.getPath()));
					
				}
				
				
			}
			
			// Removal happens before the new sample is added, after all walks have finished.
			for(TreePath path : removalPaths){
				
				removeProjectDataRecord(path);
				
			}
			
			// A null new sample only removes; otherwise the sample is forced under every mux node
			// found.
			if(newSample != null){
				
				for(ProjectTreeNode muxNode : relevantMuxNodes){
				
					forceAdd(muxNode, newSample);
					
				}
				
			}

		}
		
	}

	private void add(final ReadDataSampleAmpliconTuple addObject) {
		
		Sample sample = addObject.getSample();
		Amplicon amplicon = addObject.getAmplicon();
		ReadData rd = addObject.getReadData();
		// A read data with no group leads to find(null), which returns an empty array, so nothing
		// is added.
		ReadDataGroup rdg = rd.getReadDataGroup();

		for (ProjectTreeNode rdgNode : find(rdg)) {

			List<? extends ProjectTreeNode> rdNodes = rdgNode.getChildren();

			for (ProjectTreeNode readDataNode : rdNodes) {

				if (readDataNode.getProjectDataRecord().equals(rd)) {

					ProjectTreeNode sampleNode = getChildNode(readDataNode, sample);

					if (sampleNode == null) {

						// The sample node is created under the read data when missing, so the
						// amplicon always has a parent sample.
						sampleNode = add(readDataNode, sample);

					}

					forceAdd(sampleNode, amplicon);
					// Only the first matching read data node under each group node receives the
					// records.
					break;
					
				}
				
			}
			
		}
		
	}
	
	private void add(final ReadDataMuxTuple addObject) {
		
		Mux mux = addObject.getMux();
		ReadData rd = addObject.getReadData();
		ReadDataGroup rdg = rd.getReadDataGroup();

		for (ProjectTreeNode rdgNode : find(rdg)) {

			List<? extends ProjectTreeNode> readDataNodes = rdgNode.getChildren();
			
			for (ProjectTreeNode pdrNode : readDataNodes) {
				
				if(pdrNode.getProjectDataRecord().equals(rd)){
				
					// forceAdd attaches the mux under the first matching read data node of each
					// group node.
					forceAdd(pdrNode, mux);
					break;
					
				}
				
			}
			
		}
		
	}

	private List<TreePath> getRemovalPaths(final MuxMapTuple addObject) {

		List<TreePath> removalPaths = new ArrayList<TreePath>();

		Mux mux = addObject.getMux();
		Sample sample = addObject.getSample();
		
		// A tuple missing either its mux or its sample gives an empty list.
		if(mux == null || sample == null){
			return removalPaths;
		}
		
		// At most one sample path is collected per read data of the mux, each reached through
		// root, group, read data and mux.
		for(ReadData readData : mux.getReadDatas()){
			
			ReadDataGroup rdg = readData.getReadDataGroup();
			if(rdg == null){
				continue;
			}
			
			ProjectTreeNode rootNode = (ProjectTreeNode)getRoot();
			ProjectTreeNode rdgNode = getChildNode(rootNode, rdg);
			if(rdgNode == null){
				continue;
			}
			
			ProjectTreeNode readDataNode = getChildNode(rdgNode, readData);
			if(readDataNode == null){
				continue;
			}
			
			ProjectTreeNode muxNode = getChildNode(readDataNode, mux);
			if(muxNode == null){
				continue;
			}
			
			ProjectTreeNode sampleNode = getChildNode(muxNode, sample);
			if(sampleNode == null){
				continue;
			}
			
			removalPaths.add(new TreePath(sampleNode.getPath()));
			
		}
		
		return removalPaths;
		
	}
	
	/**
	 * Adds the specified ReadDataMuxAmpliconTuple to the read data group tree model.
	 * @param addObject
	 */
	private void add(final ReadDataMuxAmpliconTuple addObject) {
		
		Mux mux = addObject.getMux();
		Amplicon amplicon = addObject.getAmplicon();
		ReadData rd = addObject.getReadData();
		ReadDataGroup rdg = rd.getReadDataGroup();
		
		// find on a group returns zero or one node, and none when the read data has no group.
		ProjectTreeNode[] rdgNodes = find(rdg);
		
		for (ProjectTreeNode rdgNode : rdgNodes) {

			List<? extends ProjectTreeNode> readDataNodes = rdgNode.getChildren();
			
			for (ProjectTreeNode readDataNode : readDataNodes) {
				
				if(readDataNode.getProjectDataRecord().equals(rd)){
				
					ProjectTreeNode muxNode = getChildNode(readDataNode, mux);
					
					if(muxNode == null){
						
						// The mux node is created under the read data when missing, so the
						// amplicon always has a parent.
						muxNode = add(readDataNode, mux);
						
					}
					
					// now that the mux is ensured, find out if it has been mapped to any samples:
					
					List<? extends ProjectTreeNode> sampleNodes = muxNode.getChildren();
					
					// The first child decides the layout. If it is a sample, the amplicon is
					// forced under every child, each taken as a sample; otherwise, or when the mux
					// has no children, it goes directly under the mux. Example: children S1 and S2
					// give the amplicon twice, once under each, while an empty mux or one holding
					// A1 gets it directly.
					if(sampleNodes.size() > 0 && ((PrimaryProjectDataRecord)sampleNodes.get(0).getProjectDataRecord()).getType()==ProjectDataRecordType.PdrSample){
						
						for(ProjectTreeNode sampleNode : sampleNodes){
							
							forceAdd(sampleNode, amplicon);
							
						}
						
					}else{
						
						forceAdd(muxNode, amplicon);
						
					}
					
					break;
					
				}
				
			}
			
		}
		
	}

	/**
	 * Adds the specified MuxMapTuple to the read data group tree model.
	 * @param addObject
	 */
	private void add(final MuxMapTuple addObject) {
		
		/* Finds the relevant nodes for the Mux in the tree model,
		 * removes amplicon nodes directly beneath an existing mux node,
		 * and adds the sample to every found mux.
		 */
		Mux mux = addObject.getMux();
		Sample sample = addObject.getSample();
		
		for(ReadData readData : mux.getReadDatas()){
			
			ReadDataGroup rdg = readData.getReadDataGroup();
			
			// A read data without a group reaches find(null) and gets an empty array, so it is
			// skipped.
			ProjectTreeNode[] rdgNodes = find(rdg);
			
			for (ProjectTreeNode rdgNode : rdgNodes) {

				List<? extends ProjectTreeNode> readDataNodes = rdgNode.getChildren();
				
				for (ProjectTreeNode readDataNode : readDataNodes) {
					
					if(readDataNode.getProjectDataRecord().equals(readData)){
					
						ProjectTreeNode muxNode = getChildNode(readDataNode, mux);
						
						if(muxNode == null){
							
							// A new mux node has no amplicon children yet, so it only needs the
							// sample.
							muxNode = add(readDataNode, mux);
							
						}else{
							
							// Amplicons hanging directly under an existing mux are queued and
							// removed after the loop, since the mux now maps to a sample.
							List<TreePath> ampRemovalPaths = new ArrayList<TreePath>(4);
							
							for(ProjectTreeNode pdrNode : muxNode.getChildren()){
								
								if(((PrimaryProjectDataRecord)pdrNode.getProjectDataRecord()).getType()==ProjectDataRecordType.PdrAmplicon){
									
									ampRemovalPaths.add(new TreePath(pdrNode.getPath()));
									
								}
								
							}
							
							for(TreePath path : ampRemovalPaths){
								
								removeProjectDataRecord(path);
								
							}
							
						}
						
						forceAdd(muxNode, sample);
						
						// Only the first matching read data node of each group node is updated.
						break;
						
					}
					
				}
				
			}
			
		}

		
	}

	/**
	 * Called by receiveChange when a ReadData object has changed it's read data group associated with it (it's parent).
	 * Handle the association change by removing the ReadData from the "oldValue" association, and adding it to the "newValue" association.
	 * Call relevant receiveParentChange method.
	 * @param changeEvent
	 */
	private void receiveReadDataReadDataGroupAssociationChange(final ChangeEvent<AmpliconProject> changeEvent){
		
		ProjectDataRecord source = (ProjectDataRecord) changeEvent.getSource();
		
		// Events from any source other than a ReadData are ignored.
		if( ! (source instanceof ReadData) ){
			
			return;
			
		}
		
		ReadData readData = (ReadData) source;
		ReadDataGroup oldReadDataGroup = (ReadDataGroup)changeEvent.getOldValue();
		ReadDataGroup newReadDataGroup = (ReadDataGroup)changeEvent.getNewValue();
		
		// The inherited receiveParentChange gets both the old and the new group for the read data.
		receiveParentChange(readData, oldReadDataGroup, newReadDataGroup);
		
	}
	
	/**
	 * Each branch returns a new array, which is empty when no node is found or the record type is
	 * not handled, null included. Group and read data lookups give at most one node; mux, sample
	 * and amplicon lookups give every occurrence in the tree.
	 */
	@Override
	public final ProjectTreeNode[] find(final ProjectDataRecord findPdr){
		
		ProjectTreeNode rootNode = (ProjectTreeNode)getRoot();

		if(findPdr instanceof ReadDataGroup){
			
			ProjectTreeNode rdgNode = getChildNode(rootNode, findPdr);
			
			return rdgNode == null ? new ProjectTreeNode[0] : new ProjectTreeNode[]{ rdgNode };
			
		}else if(findPdr instanceof ReadData){
			
			ReadData rd = (ReadData)findPdr;
			ReadDataGroup rdg = rd.getReadDataGroup();
			ProjectTreeNode readDataNode = null;
			
			if(rdg!=null){
		
				ProjectTreeNode[] rdgNodes = find(rdg);
			
				// The read data's own group is tried first, and only when exactly one group node
				// exists for it.
				if(rdgNodes.length == 1){
					readDataNode = rdgNodes[0].getChild(rd);
					
				}
				
			}
			
			// nothing found yet, so look for it in every read data group
			if(readDataNode == null){
				
				// When that fails, every group node is scanned, so the read data's node is found
				// even when it does not sit under the group the read data now reports.
				for(ProjectTreeNode rdgNode : rootNode.getChildren()){
				
					readDataNode = rdgNode.getChild(rd);
					
					if(readDataNode != null){
						
						break;
						
					}
					
				}
				
			}

			return readDataNode == null ? new ProjectTreeNode[0] : new ProjectTreeNode[]{ readDataNode };
					
			
		}else if(findPdr instanceof Mux){
			
			List<ProjectTreeNode> muxNodes = new ArrayList<ProjectTreeNode>();
			
			for(ProjectTreeNode rdgNode : rootNode.getChildren()){
				
				for(ProjectTreeNode readDataNode : rdgNode.getChildren()){
					
					ProjectTreeNode muxNode = readDataNode.getChild(findPdr);
					
					if(muxNode != null){
						
						muxNodes.add(muxNode);
						
					}

				}
				
			}
			
			return muxNodes.toArray(new ProjectTreeNode[0]);
			
		}else if(findPdr instanceof Sample){

			List<ProjectTreeNode> sampleNodes = new ArrayList<ProjectTreeNode>();
			
			for(ProjectTreeNode rdgNode : rootNode.getChildren()){
				
				for(ProjectTreeNode readDataNode : rdgNode.getChildren()){
					
					for(ProjectTreeNode pdrRelevantToSample : readDataNode.getChildren()){
						
						ProjectDataRecord pdrSample = pdrRelevantToSample.getProjectDataRecord();
						
						// A sample can sit under a mux node or directly under a read data node,
						// and both layouts are searched; the direct case is matched by reference.
						if(pdrSample instanceof Mux){
							
							ProjectTreeNode sampleNode = pdrRelevantToSample.getChild(findPdr);
							
							if(sampleNode != null){
								
								sampleNodes.add(sampleNode);
								
							}
							
						}else{
							
							if(pdrSample == findPdr){
								
								sampleNodes.add(pdrRelevantToSample);
								
							}
							
						}
						
					}
					
				}
				
			}
			
			return sampleNodes.toArray(new ProjectTreeNode[0]);
			
		}else if(findPdr instanceof Amplicon){
			
			List<ProjectTreeNode> ampliconNodes = new ArrayList<ProjectTreeNode>();
			
			for(ProjectTreeNode rdgNode : rootNode.getChildren()){
				
				for(ProjectTreeNode readDataNode : rdgNode.getChildren()){
					
					for(ProjectTreeNode pdrrelevantToAmplicon : readDataNode.getChildren()){
						
						ProjectDataRecord pdrAmplicon = pdrrelevantToAmplicon.getProjectDataRecord();
						
						// An amplicon can sit directly under a mux, under a sample under a mux, or
						// under a sample directly under a read data, and all three are searched.
						if(pdrAmplicon instanceof Mux){
							
							for(ProjectTreeNode ampliconNode : pdrrelevantToAmplicon.getChildren()){
								
								ProjectDataRecord ampliconPdr = ampliconNode.getProjectDataRecord();
								
								if(ampliconPdr instanceof Amplicon){
									
									if(ampliconPdr == findPdr){
										
										ampliconNodes.add(ampliconNode);
										
									}
									
								}else{
							
									ProjectTreeNode childNode = ampliconNode.getChild(findPdr);
							
									if(childNode != null){
									
										ampliconNodes.add(childNode);
										
									}
									
								}
								
							}
							
						}else{
							
							ProjectTreeNode childNode = pdrrelevantToAmplicon.getChild(findPdr);
							
							if(childNode != null){
							
								ampliconNodes.add(childNode);
								
							}
								
						}
						
					}
					
				}
				
			}
			
			return ampliconNodes.toArray(new ProjectTreeNode[0]);
			
		} else if(findPdr instanceof AmpliconProjectDescription){
			
			// The description matches only when it is the very object the root wraps.
			return rootNode.getProjectDataRecord() == findPdr ? new ProjectTreeNode[]{ rootNode } : new ProjectTreeNode[0];

		}else{

			return new ProjectTreeNode[0] ;
			
		}

	}
	
}
