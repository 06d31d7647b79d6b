/*
 * Keeps a Swing tree of a project's samples in step with project events. Sample nodes sit under a
 * root that holds the project description, amplicon nodes sit under each sample, read-data-group
 * nodes under each amplicon, and read-data nodes under each group. Addition, change and removal
 * events are filtered through containsDataType and routed by record type or changed property to
 * private helpers that walk this layout level by level from the root. When links are added,
 * missing intermediate nodes are created on the way down. On removal, node paths are gathered
 * first and removed, and then any read-data-group node left without children is removed as well.
 */
package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxMapTuple;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ProjectProperty;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.ReadDataMuxAmpliconTuple;
import com.melsato.amplicons.project.ReadDataSampleAmpliconTuple;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SampleAmpliconTuple;
import com.melsato.observer.AdditionEvent;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.RemovalEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SamplesTreeModel extends ProjectDataRecordTreeModel {

    private static final Log LOG = LogFactory.getLog(ReferenceSequenceTreeModel.class);

    public SamplesTreeModel(AmpliconProject project) {
        super(project);
    }

    @Override
    protected final RealizedTreeNode createRoot() {
        // The root wraps the project's description and has no parent node; find returns it only
        // for that same description instance.
        return new SamplesRootedTreeNode(null, getProject().getAmpliconProjectDescription());
    }

    @Override
    public final boolean containsDataType(Object obj) {
        // Null fails the first test, so it is never treated as a shown type. Mux itself is not
        // listed, so mux links reach the tree only through MuxMapTuple and
        // ReadDataMuxAmpliconTuple events.
        return obj instanceof ProjectDataRecord && (

                obj instanceof AmpliconProjectDescription
                        || obj instanceof Sample
                        || obj instanceof Amplicon
                        || obj instanceof ReadDataGroup
                        || obj instanceof ReadData

                        || obj instanceof SampleAmpliconTuple

                        || obj instanceof MuxMapTuple
                        || obj instanceof ReadDataMuxAmpliconTuple
                        || obj instanceof ReadDataSampleAmpliconTuple
        );
    }

    public final void receiveAddition(AdditionEvent<AmpliconProject> e) {
        ProjectDataRecord added = (ProjectDataRecord) e.getAddedObject();
        if (!containsDataType(added)) return;
        Object addedOwner = e.getSource();

        // Only a Sample added directly to the project becomes a new top-level node. The branches
        // are tested in order, so a record matching an earlier branch never reaches a later one.
        if (addedOwner instanceof AmpliconProject && added instanceof Sample) {
            addToRoot(added);

        } else if (added instanceof PrimaryProjectDataRecord) {
            // A primary record added under another record is passed to defunctAdd with that owner;
            // with any other owner it is ignored.
            if (addedOwner instanceof ProjectDataRecord) {
                defunctAdd((ProjectDataRecord) addedOwner, added);
            }
        } else if (added instanceof SampleAmpliconTuple) {

            SampleAmpliconTuple tuple = (SampleAmpliconTuple) added;
            // The link is passed to forceAdd as the sample and amplicon records rather than as
            // tree nodes.
            forceAdd(tuple.getSample(), tuple.getAmplicon());

        } else if (added instanceof ReadDataSampleAmpliconTuple) {

            // Attaches the read data only under an existing sample node that already has this
            // amplicon.
            add((ReadDataSampleAmpliconTuple) added);

        } else if (added instanceof MuxMapTuple) {

            add((MuxMapTuple) added);
        } else if (added instanceof ReadDataMuxAmpliconTuple) {

            add((ReadDataMuxAmpliconTuple) added);
        }
    }

    @Override
    public final void receiveChange(ChangeEvent e) {
        Object obj = e.getSource();
        // A read data moving between groups and a MuxMapTuple changing sample both move nodes
        // between branches, so they are handled here; every other property goes to the superclass.
        if (!containsDataType(obj)) return;
        if (obj instanceof ProjectDataRecord) {
            if (e.getProperty() == ProjectProperty.ReadDataReadDataGroup) {
                receiveReadDataReadDataGroupAssociationChange(e);
            } else if (e.getProperty() == ProjectProperty.MuxMapTupleSample) {
                receiveMuxMapTupleSampleChange(e);
            } else {
                super.receiveChange(e);
            }
        }
    }

    public final void receiveRemoval(RemovalEvent e) {
        // Paths are gathered first and removed only after every branch has finished, so no node
        // leaves the tree while the loops are still walking child lists.
        final List<TreePath> removalPaths = new ArrayList<TreePath>(4);
        // Holds read-data-group nodes that lost a child. It is a set, so each group is checked
        // once even when several read data under it go.
        Set<ProjectTreeNode> checkPswNodes = new HashSet<ProjectTreeNode>();
        ProjectDataRecord removedPdr = (ProjectDataRecord) e.getRemovedObject();
        if (!containsDataType(removedPdr)) return;

        if (removedPdr instanceof SampleAmpliconTuple) {

            SampleAmpliconTuple tuple = (SampleAmpliconTuple) removedPdr;

            // find returns at most one node for a Sample, so this loop runs zero or one time.
            for (ProjectTreeNode sNode : find(tuple.getSample())) {
                Amplicon amplicon = tuple.getAmplicon();

                for (ProjectTreeNode aNode : sNode.getChildren()) {
                    if (aNode.getProjectDataRecord().equals(amplicon)) {
                        // Every child holding the amplicon is collected, not only the first.
                        removalPaths.add(new TreePath(aNode.getPath()));
                    }
                }
            }

        } else if (removedPdr instanceof ReadDataMuxAmpliconTuple) {
            ReadDataMuxAmpliconTuple tuple = (ReadDataMuxAmpliconTuple) removedPdr;
            Amplicon amplicon = tuple.getAmplicon();
            ReadData readData = tuple.getReadData();
            // The group is taken from the read data's current assignment, so the walk finds the
            // node only where the read data sits under that group.
            ReadDataGroup rdg = readData.getReadDataGroup();
            Mux mux = tuple.getMux();
            ProjectTreeNode root = (ProjectTreeNode) getRoot();
            ProjectTreeNode rNode, rgNode;
            // Every sample the mux maps to is searched; a missing level at any depth skips that
            // sample.
            for (Sample sample : mux.getSamples()) {
                if ((rNode = root.getChild(sample)) != null) {
                    if ((rNode = rNode.getChild(amplicon)) != null) {
                        if ((rgNode = rNode.getChild(rdg)) != null) {
                            if ((rNode = rgNode.getChild(readData)) != null) {
                                removalPaths.add(new TreePath(rNode.getPath()));
                                checkPswNodes.add(rgNode);
                            }
                        }
                    }
                }
            }
        } else if (removedPdr instanceof MuxMapTuple) {
            MuxMapTuple tuple = (MuxMapTuple) removedPdr;
            Mux mux = tuple.getMux();
            Sample sample = tuple.getSample();
            // A tuple with no sample placed no nodes, so there is nothing to remove.
            if (sample == null) return;
            ProjectTreeNode root = (ProjectTreeNode) getRoot();
            ProjectTreeNode rNode = root.getChild(sample);
            if (rNode == null) return;
            // Each read data of the mux is looked up under each amplicon the mux gives for it,
            // beneath the tuple's sample only.
            for (ReadData readData : mux.getReadDatas()) {
                ReadDataGroup rdg = readData.getReadDataGroup();
                for (Amplicon amplicon : mux.getAmplicons(readData)) {
                    ProjectTreeNode rrNode, rgNode;
                    if ((rrNode = rNode.getChild(amplicon)) != null) {
                        if ((rgNode = rrNode.getChild(rdg)) != null) {
                            if ((rrNode = rgNode.getChild(readData)) != null) {
                                removalPaths.add(new TreePath(rrNode.getPath()));
                                checkPswNodes.add(rgNode);
                            }
                        }
                    }
                }
            }
        } else if (removedPdr instanceof ReadDataSampleAmpliconTuple) {

            ReadDataSampleAmpliconTuple tuple = (ReadDataSampleAmpliconTuple) removedPdr;

            // Walks the sample, amplicon and group levels by equality of records, then looks the
            // read data up with getChildNode.
            for (ProjectTreeNode sNode : find(tuple.getSample())) {
                Amplicon amplicon = tuple.getAmplicon();
                ReadData readData = tuple.getReadData();
                ReadDataGroup readDataGroup = readData.getReadDataGroup();

                for (ProjectTreeNode aNode : sNode.getChildren()) {
                    if (aNode.getProjectDataRecord().equals(amplicon)) {

                        for (ProjectTreeNode rgNode : aNode.getChildren()) {
                            if (rgNode.getProjectDataRecord().equals(readDataGroup)) {

                                ProjectTreeNode rNode = getChildNode(rgNode, readData);
                                if (rNode != null) {
                                    removalPaths.add(new TreePath(rNode.getPath()));
                                }
                                // The group path is skipped unless the group has no children, or
                                // it has exactly one child and the collected list holds exactly
                                // one path. Example: a group with one child, whose read-data path
                                // was just added as the first path, gives 1 and 1, so the group
                                // path is added after it. A group with three children is kept.
                                // Child counts are read before anything is removed.
                                if (rgNode.getNumChildren() != 0 && !(rgNode.getNumChildren() == 1 && removalPaths.size() == 1)) {
                                    continue;
                                }
                                removalPaths.add(new TreePath(rgNode.getPath()));
                            }
                        }
                    }
                }
            }

        } else {
            // Samples, amplicons, groups, read data and the description are removed at every path
            // getTreePaths gives for the record.
            for (TreePath removalPath : getTreePaths(removedPdr)) {
                removalPaths.add(removalPath);
            }
        }
        for (TreePath removalPath : removalPaths) {
            removeProjectDataRecord(removalPath);
        }
        // Runs after all removals, so a group emptied by several of them is seen with its final
        // child count and is removed only if nothing is left under it.
        for (ProjectTreeNode checkPswNode : checkPswNodes) {
            if (checkPswNode.getNumChildren() == 0) {
                removeProjectDataRecord(new TreePath(checkPswNode.getPath()));
            }
        }
    }

    /**
     * Creates no sample or amplicon node; with either missing, the read data is not shown. Only
     * the group node and the read-data node are created when absent.
     */
    private void add(ReadDataSampleAmpliconTuple tuple) {
        Sample sample = tuple.getSample();
        Amplicon amplicon = tuple.getAmplicon();
        ReadData readData = tuple.getReadData();
        ReadDataGroup rdg = readData.getReadDataGroup();

        ProjectTreeNode rootNode = (ProjectTreeNode) getRoot();
        ProjectTreeNode sNode, aNode, nNode;
        if ((sNode = rootNode.getChild(sample)) != null) {
            for (ProjectTreeNode node : sNode.getChildren()) {
                if (node.getProjectDataRecord().equals(amplicon)) {
                    aNode = node;
                    if ((nNode = getChildNode(aNode, rdg)) == null) {
                        nNode = add(aNode, rdg);
                    }
                    if (getChildNode(nNode, readData) == null) {
                        forceAdd(nNode, readData);
                    }
                    // The search stops at the first amplicon node that matches.
                    break;
                }
            }
        }
    }

    /**
     * For each sample the mux maps to, each missing level from sample down to group is created
     * before the read data is attached, so the read data shows under every such sample. A mux with
     * no samples adds nothing.
     */
    private void add(ReadDataMuxAmpliconTuple tuple) {
        Mux mux = tuple.getMux();
        Amplicon amplicon = tuple.getAmplicon();
        ReadData readData = tuple.getReadData();
        ReadDataGroup rdg = readData.getReadDataGroup();

        ProjectTreeNode rootNode = (ProjectTreeNode) getRoot();
        ProjectTreeNode sNode, rNode, rgNode;
        for (Sample sample : mux.getSamples()) {
            sNode = rootNode.getChild(sample);
            if (sNode == null) {
                sNode = add(rootNode, sample);
            }
            rNode = sNode.getChild(amplicon);
            if (rNode == null) {
                rNode = add(sNode, amplicon);
            }
            rgNode = rNode.getChild(rdg);
            if (rgNode == null) {
                rgNode = add(rNode, rdg);
            }
            forceAdd(rgNode, readData);
        }
    }

    private void add(MuxMapTuple tuple) {
        Mux mux = tuple.getMux();
        Sample sample = tuple.getSample();
        if (sample == null) return;
        ProjectTreeNode rootNode = (ProjectTreeNode) getRoot();
        ProjectTreeNode sNode = rootNode.getChild(sample);
        ProjectTreeNode rNode, rgNode;
        for (ReadData readData : mux.getReadDatas()) {
            ReadDataGroup rdg = readData.getReadDataGroup();
            for (Amplicon amplicon : mux.getAmplicons(readData)) {
                // The sample node is created only once a read data with at least one amplicon is
                // found, so a mux with no such pair leaves the tree unchanged; the node is then
                // reused for the rest of the loop.
                if (sNode == null) {
                    sNode = add(rootNode, sample);
                }
                rNode = sNode.getChild(amplicon);
                if (rNode == null) {
                    rNode = add(sNode, amplicon);
                }
                rgNode = rNode.getChild(rdg);
                if (rgNode == null) {
                    rgNode = add(rNode, rdg);
                }
                forceAdd(rgNode, readData);
            }
        }
    }

    /**
     * Collects every amplicon node whose amplicon lists the read data for the sample of its parent
     * node. The casts assume root children hold Samples and their children hold Amplicons, the
     * layout this model builds.
     */
    private Collection<ProjectTreeNode> getAmpliconNodes(ReadData readData) {
        Collection<ProjectTreeNode> result = new ArrayList<>();
        ProjectTreeNode rootNode = (ProjectTreeNode) getRoot();
        List<? extends ProjectTreeNode> sNodes = rootNode.getChildren();
        for (ProjectTreeNode sNode : sNodes) {
            List<? extends ProjectTreeNode> aNodes = sNode.getChildren();
            for (ProjectTreeNode aNode : aNodes) {
                Sample sample = (Sample) sNode.getProjectDataRecord();
                Amplicon amplicon = (Amplicon) aNode.getProjectDataRecord();
                if (amplicon.getReadDatasForSample(sample).contains(readData)) {
                    result.add(aNode);
                }
            }
        }
        return result;
    }

    private void receiveReadDataReadDataGroupAssociationChange(ChangeEvent e) {
        ProjectDataRecord obj = (ProjectDataRecord) e.getSource();
        if (!(obj instanceof ReadData)) return;
        // Inactive read data are ignored, so their nodes stay as they are.
        if (!obj.isActiveRecord()) return;
        ReadData readData = (ReadData) obj;
        ReadDataGroup formerReadDataGroup = (ReadDataGroup) e.getOldValue();
        ReadDataGroup newReadDataGroup = (ReadDataGroup) e.getNewValue();
        // The old group is compared by identity. Reassigning a ReadData to the group it already
        // has changes nothing. Giving it a group for the first time (old value null) leaves no
        // stale nodes, since find returns none for null, and only the re-adding step runs.
        if (formerReadDataGroup == newReadDataGroup) return;

        List<TreePath> removalPaths = new ArrayList<TreePath>(4);
        for (ProjectTreeNode rgNode : find(formerReadDataGroup)) {
            ProjectTreeNode nNode = rgNode.getChild(readData);
            // The child count is read before removal. A group whose only child is this read data
            // is removed with it, and a group that is already empty is removed even when the read
            // data is not under it. Example: sz 1 with the read data present gives two paths, the
            // read data first and then the group.
            final int sz = rgNode.getNumChildren();
            if (nNode != null) {
                removalPaths.add(new TreePath(nNode.getPath()));
                if (sz == 1) removalPaths.add(new TreePath(rgNode.getPath()));
            } else if (sz == 0) removalPaths.add(new TreePath(rgNode.getPath()));
        }
        // Stale nodes are removed before the read data is placed under its new group.
        for (TreePath removalPath : removalPaths) {
            removeProjectDataRecord(removalPath);
        }
        // A null new group leaves the read data out of the tree. Otherwise it is placed under the
        // new group in each amplicon node that lists it, and the group node is created there when
        // missing.
        if (newReadDataGroup != null) {
            Collection<ProjectTreeNode> aNodes = getAmpliconNodes(readData);
            for (ProjectTreeNode aNode : aNodes) {
                ProjectTreeNode rgNode = aNode.getChild(newReadDataGroup);
                if (rgNode == null) {
                    rgNode = add(aNode, newReadDataGroup);
                }
                forceAdd(rgNode, readData);
            }
        }
    }

    private void receiveMuxMapTupleSampleChange(ChangeEvent e) {
        ProjectDataRecord obj = (ProjectDataRecord) e.getSource();
        if (!(obj instanceof MuxMapTuple)) return;
        // Only active tuples are handled.
        if (!obj.isActiveRecord()) return;
        MuxMapTuple tuple = (MuxMapTuple) obj;
        Mux mux = tuple.getMux();
        Sample formerSample = (Sample) e.getOldValue();
        Sample newSample = (Sample) e.getNewValue();
        // The same sample, compared by identity, changes nothing.
        if (formerSample == newSample) return;

        List<TreePath> removalPaths = new ArrayList<TreePath>(4);
        Set<ProjectTreeNode> checkPswNodes = new HashSet<ProjectTreeNode>(4);
        // Only read-data nodes reached through this mux's read data and amplicons under the former
        // sample are removed; the former sample node and its amplicon nodes stay.
        if (formerSample != null) {
            ProjectTreeNode rootNode = (RealizedTreeNode) getRoot();
            ProjectTreeNode sNode = rootNode.getChild(formerSample);
            if (sNode != null) {
                for (ReadData formerReadData : mux.getReadDatas()) {
                    ReadDataGroup rdg = formerReadData.getReadDataGroup();
                    for (Amplicon amplicon : mux.getAmplicons(formerReadData)) {
                        ProjectTreeNode rNode = sNode.getChild(amplicon);
                        if (rNode == null) continue;
                        ProjectTreeNode rgNode = rNode.getChild(rdg);
                        if (rgNode == null) continue;
                        ProjectTreeNode nNode = rgNode.getChild(formerReadData);
                        if (nNode == null) continue;
                        removalPaths.add(new TreePath(nNode.getPath()));
                        checkPswNodes.add(rgNode);
                    }

                }
            }
        }
        for (TreePath removalPath : removalPaths) {
            removeProjectDataRecord(removalPath);
        }
        // Groups left empty by those removals are removed next, in the same way as in
        // receiveRemoval.
        for (ProjectTreeNode checkPswNode : checkPswNodes) {
            if (checkPswNode.getNumChildren() == 0) {
                removeProjectDataRecord(new TreePath(checkPswNode.getPath()));
            }
        }

        if (newSample != null) {
            // add(MuxMapTuple) rebuilds the branch from the tuple's own sample, not from the
            // event's new value.
            add(tuple);
        }
    }

    @Override
    public final ProjectTreeNode[] find(ProjectDataRecord pdr) {
        ProjectTreeNode rootNode = (ProjectTreeNode) getRoot();
        if (pdr instanceof Sample) {
            // Samples sit only directly under the root, so at most one node is returned.
            ProjectTreeNode sN = getChildNode(rootNode, pdr);
            return sN == null ? new ProjectTreeNode[0] : new ProjectTreeNode[]{sN};
        } else if (pdr instanceof Amplicon) {
            List<ProjectTreeNode> result = new ArrayList<>();
            ProjectTreeNode aN;
            // Gives one node for each sample that holds the amplicon.
            for (ProjectTreeNode sN : rootNode.getChildren()) {
                if ((aN = sN.getChild(pdr)) != null) {
                    result.add(aN);
                }
            }
            return result.toArray(new ProjectTreeNode[result.size()]);
        } else if (pdr instanceof ReadDataGroup) {
            List<ProjectTreeNode> result = new ArrayList<>();
            ProjectTreeNode rgN;
            for (ProjectTreeNode sN : rootNode.getChildren()) {
                for (ProjectTreeNode aN : sN.getChildren()) {
                    if ((rgN = aN.getChild(pdr)) != null) {
                        result.add(rgN);
                    }
                }
            }
            return result.toArray(new ProjectTreeNode[result.size()]);
        } else if (pdr instanceof ReadData) {
            List<ProjectTreeNode> result = new ArrayList<>();
            ProjectTreeNode rN;
            for (ProjectTreeNode sN : rootNode.getChildren()) {
                for (ProjectTreeNode aN : sN.getChildren()) {
                    for (ProjectTreeNode rgN : aN.getChildren()) {
                        if ((rN = rgN.getChild(pdr)) != null) {
                            result.add(rN);
                            // Stops at the first group holding the read data under each amplicon
                            // node, so each amplicon node contributes at most one node.
                            break;
                        }
                    }
                }
            }
            return result.toArray(new ProjectTreeNode[result.size()]);
        } else if (pdr instanceof AmpliconProjectDescription) {
            // The description is compared by identity with the root's record.
            if (rootNode.getProjectDataRecord() == pdr) {
                return new ProjectTreeNode[]{rootNode};
            }
        }
        return new ProjectTreeNode[0];
    }

}
