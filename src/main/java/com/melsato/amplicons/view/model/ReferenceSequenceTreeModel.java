/*
 * Keeps a Swing tree of project records in step with project events: the project description is
 * the root, reference sequences sit below it, amplicons and variants sit under their reference
 * sequence, and samples sit under amplicons. receiveAddition, receiveRemoval and receiveChange
 * first filter through containsDataType, then add, remove or move nodes. To place a new node, find
 * walks down from the root through the record's reference sequence, and falls back to the
 * superclass search or a full scan when that path cannot be resolved. A change of
 * reference-sequence association moves an amplicon or variant to its new parent through
 * receiveParentChange.
 */
package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ProjectProperty;
import com.melsato.amplicons.project.ReadDataSampleAmpliconTuple;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SampleAmpliconTuple;
import com.melsato.amplicons.project.Variant;
import com.melsato.observer.AdditionEvent;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.RemovalEvent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Root: AmpliconProjectDescription
 *   1+: ReferenceSequence
 */
public final class ReferenceSequenceTreeModel extends ProjectDataRecordTreeModel {
  private static final Log LOG = LogFactory.getLog(ReferenceSequenceTreeModel.class);

  /**
   * Returns the reference sequence of an amplicon or variant, which may be null. Any other record
   * fails the assertion when assertions are enabled, and otherwise throws
   * IllegalArgumentException, so callers must check the type first.
   */
  private static ReferenceSequence getReferenceSeq(final ProjectDataRecord ampVar) {
    if (ampVar instanceof Amplicon) {
      return ((Amplicon) ampVar).getReferenceSeq();
    } else if (ampVar instanceof Variant) {
      return ((Variant) ampVar).getReferenceSeq();
    } else {
      assert false : "Only amplicons and variants have reference sequences";
      throw new IllegalArgumentException("Only amplicons and variants have reference sequences");
    }
  }

  /**
   * Create this, mirroring the given project.
   */
  public ReferenceSequenceTreeModel(final AmpliconProject project) {
    super(project);
  }

  /**
   * An amplicon or variant with no reference sequence is not added at all. If its reference
   * sequence has no node in the tree, the add is also skipped, and the assertion fails only when
   * assertions are enabled.
   */
  private void addAmpliconOrVariant(final ProjectDataRecord ampVar) {
    final ReferenceSequence refSeq = getReferenceSeq(ampVar);
    if (refSeq != null) {
      final ProjectTreeNode refSeqNode = findOne(refSeq);

      if (refSeqNode == null) {
        assert false : "Could not find reference sequence: " + refSeq;
      } else {
        forceAdd(refSeqNode, ampVar);
      }
    }
  }

  /**
   * Scans the two levels below the root and returns the first node whose record equals the
   * argument, or an empty array rather than null. It is used when the record's reference sequence
   * is unknown, so the parent node cannot be looked up directly.
   */
  private ProjectTreeNode[] findAmpOrVar(final ProjectDataRecord ampVar) {
    final ProjectTreeNode root = (ProjectTreeNode) getRoot();
    for (final ProjectTreeNode refSeqNode : root.getChildren()) {
      for (final ProjectTreeNode ampVarNode : refSeqNode.getChildren()) {
        if (ampVarNode.getProjectDataRecord().equals(ampVar)) {
          return new ProjectTreeNode[] { ampVarNode };
        }
      }
    }
    return new ProjectTreeNode[] {};
  }

  /**
   * A tuple has no node of its own; it is represented by the sample node under the amplicon's
   * node. This collects a path to every matching sample child of every node that find returns for
   * the amplicon, and yields an empty list if the amplicon is not in the tree.
   */
  private Collection<TreePath> getRemovalPaths(final SampleAmpliconTuple tuple) {
    final List<TreePath> removalPaths = new LinkedList<TreePath>();
    for (final ProjectTreeNode ampliconNode : find(tuple.getAmplicon())) {
      final Sample sample = tuple.getSample();
      for (final ProjectTreeNode node : ampliconNode.getChildren()) {
        if (node.getProjectDataRecord().equals(sample)) {
          removalPaths.add(new TreePath(node.getPath()));
        }
      }
    }
    return removalPaths;
  }
  /**
   * Root:
   * <ul>
   * <li>AmpliconProjectDescription
   *    <ul>
   *    <li>ReferenceSequence
   *       <ul>
   *       <li> Amplicon
   *          <ul>
   *          <li> Sample
   *          </ul>
   *       <li> Variant
   *       </ul>
   *    </ul>
   * </ul>
   */
  @Override
  protected final RealizedTreeNode createRoot() {
    // The root has no parent node and wraps the project's description record.
    return new ReferenceSequenceRootedTreeNode(null, getProject().getAmpliconProjectDescription());
  }

  @Override
  public boolean containsDataType(final Object obj) {
    // Acts as the shared filter for all three receive methods. receiveChange passes the event
    // source, which need not be a ProjectDataRecord; the first instanceof test returns false for
    // such objects.
    return obj instanceof ProjectDataRecord
           && (obj instanceof AmpliconProjectDescription || obj instanceof ReferenceSequence
               || obj instanceof Amplicon || obj instanceof Variant || obj instanceof Sample
               || obj instanceof SampleAmpliconTuple || obj instanceof ReadDataSampleAmpliconTuple);
  }

  public final void receiveAddition(final AdditionEvent<AmpliconProject> additionEvent) {
    final ProjectDataRecord addObject = (ProjectDataRecord) additionEvent.getAddedObject();
    if (!containsDataType(addObject)) {
      return;
    }

    // The parent depends on the event source. A primary record as source is handed to defunctAdd
    // as the parent. With the project as source, the parent is derived from the added record's
    // type. Any other type, such as a Sample added directly to the project, leaves the tree
    // unchanged here.
    final Object sourceObj = additionEvent.getSource();
    if (sourceObj instanceof PrimaryProjectDataRecord) {
      defunctAdd((ProjectDataRecord) sourceObj, addObject);
    } else if (sourceObj instanceof AmpliconProject) {
      if (addObject instanceof ReferenceSequence) {
        addToRoot(addObject);
      } else if (addObject instanceof Amplicon || addObject instanceof Variant) {
        addAmpliconOrVariant(addObject);
      } else if (addObject instanceof SampleAmpliconTuple) {
        final SampleAmpliconTuple tuple = (SampleAmpliconTuple) addObject;
        // A tuple shows up as its sample placed under the amplicon's node.
        forceAdd(tuple.getAmplicon(), tuple.getSample());
      }
    }
  }

  @Override
  public ProjectTreeNode[] find(final ProjectDataRecord findPdr) {
    // A reference sequence is looked up as a child of the single description node. If the
    // description search does not return exactly one node, the lookup falls back to the superclass
    // search. If no child matches, the result is an empty array.
    if (findPdr instanceof ReferenceSequence) {
      final AmpliconProjectDescription apd = ((ReferenceSequence) findPdr).getAmpliconProject().getAmpliconProjectDescription();
      final ProjectTreeNode[] descriptionNodes = find(apd);
      if (descriptionNodes.length != 1) {
        LOG.debug("Looking for APD got back " + descriptionNodes.length + " answers");
        return super.find(findPdr);
      } else {
        final ProjectTreeNode refNode = getChildNode(descriptionNodes[0], findPdr);
        return refNode == null ? new ProjectTreeNode[] {} : new ProjectTreeNode[] { refNode };
      }
    } else if (findPdr instanceof Amplicon || findPdr instanceof Variant) {
      final ReferenceSequence refSeq = findPdr instanceof Amplicon ? ((Amplicon) findPdr).getReferenceSeq()
                                                                  : ((Variant) findPdr).getReferenceSeq();
      // Without a reference sequence the parent node cannot be located, so every
      // reference-sequence node is scanned.
      if (refSeq == null) {
        LOG.debug("Looking for Variant/Amplicon, but ReferenceSequence unknown");
        return findAmpOrVar(findPdr);
      }
      // This recursive call goes through the ReferenceSequence branch above.
      final ProjectTreeNode[] refNodes = find(refSeq); // find reference sequence node

      if (refNodes.length != 1) {
        LOG.debug("Looking for Variant/Amplicon, but got back " + refNodes.length + " refNodes in tree");
        return super.find(findPdr);
      }
      ProjectTreeNode ampVarNode = getChildNode(refNodes[0], findPdr);
      // If the record is not under the node of its current reference sequence, every
      // reference-sequence node is searched, and the first one with a matching child wins.
      if (ampVarNode == null) {
        final ProjectTreeNode rootNode = (ProjectTreeNode) getRoot();
        for (final ProjectTreeNode refSeqNode : rootNode.getChildren()) {
          ampVarNode = refSeqNode.getChild(findPdr);
          if (ampVarNode != null) {
            break;
          }
        }
      }

      return ampVarNode == null ? new ProjectTreeNode[] {} : new ProjectTreeNode[] { ampVarNode };
    } else if (findPdr instanceof Sample) {
      // Samples are located by the superclass search.
      return super.find(findPdr);
    } else if (findPdr instanceof AmpliconProjectDescription) {
      final ProjectTreeNode root = (ProjectTreeNode) getRoot();
      // Uses identity, not equals, so only the exact description object held by the root matches.
      if (root.getProjectDataRecord() == findPdr) {
        return new ProjectTreeNode[] {
          root
        };
      } else {
        return new ProjectTreeNode[] {};
      }
    } else {
      // Tuples and any other types have no node found by this method and give an empty array.
      return new ProjectTreeNode[] {};
    }
  }

  /**
   * Tuples are removed through the sample nodes under their amplicon. Every other accepted record
   * is removed at each path that getTreePaths returns for it, which may be none.
   */
  public void receiveRemoval(final RemovalEvent<AmpliconProject> removalEvent) {
    final ProjectDataRecord removedObject = (ProjectDataRecord) removalEvent.getRemovedObject();
    if (!containsDataType(removedObject)) {
      return;
    }
    final Collection<TreePath> removalPaths;
    if (removedObject instanceof SampleAmpliconTuple) {
      final SampleAmpliconTuple tuple = (SampleAmpliconTuple) removedObject;
      removalPaths = getRemovalPaths(tuple);
    } else {
      removalPaths = Arrays.asList(getTreePaths(removedObject));
    }
    for (final TreePath path : removalPaths) {
      removeProjectDataRecord(path);
    }
  }

  @Override
  public final void receiveChange(final ChangeEvent<AmpliconProject> changeEvent) {
    final Object changedObject = changeEvent.getSource();
    if (!containsDataType(changedObject)) {
      return;
    }
    // Changes to inactive records are ignored. A reference-sequence association change is routed
    // separately because it moves a node between parents, and all other properties go to the
    // superclass.
    if (changedObject instanceof ProjectDataRecord && ((ProjectDataRecord) changedObject).isActiveRecord()) {
      if (changeEvent.getProperty() == ProjectProperty.ReferenceSequenceAssociation) {
        receiveReferenceSequenceAssociationChange(changeEvent);
      } else {
        super.receiveChange(changeEvent);
      }
    }
  }

  /**
   * Only amplicons and variants are moved. The event's old and new values are cast to
   * ReferenceSequence, so they must hold reference sequences or null.
   */
  private void receiveReferenceSequenceAssociationChange(final ChangeEvent<AmpliconProject> changeEvent) {
    final ProjectDataRecord changedObject = (ProjectDataRecord) changeEvent.getSource();
    if (changedObject instanceof Amplicon || changedObject instanceof Variant) {
      final ProjectDataRecord ampVar = changedObject;
      final ReferenceSequence oldValue = (ReferenceSequence) changeEvent.getOldValue();
      final ReferenceSequence newValue = (ReferenceSequence) changeEvent.getNewValue();
      receiveParentChange(ampVar, oldValue, newValue);
    }
  }

}
