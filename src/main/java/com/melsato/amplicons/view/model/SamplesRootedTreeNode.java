/*
 * Tree node for the samples-rooted tree. Each child it creates is another node of the same class
 * with this node as parent, and all of them share one SamplesChildRecordsProvider to list child
 * records.
 */
package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;

import java.util.Set;

/**
 *
 * Root: AmpliconProjectDescription
 *   1+: Sample
 *     1+: Amplicon
 *       1+: ReadDataGroup
 *         1+: ReadData
 *
 */
public class SamplesRootedTreeNode extends RealizedTreeNode {

  /**
   * One static instance is shared by every node; the provider keeps no fields.
   */
  private static final ChildRecordsProvider childRecordsProvider = new SamplesChildRecordsProvider();

  public SamplesRootedTreeNode(final RealizedTreeNode parent, final ProjectDataRecord projectDataRecord) {
    super(parent, projectDataRecord);
  }

  @Override
  public final RealizedTreeNode createRealized(final ProjectDataRecord projectDataRecord) {
    return new SamplesRootedTreeNode(this, projectDataRecord);
  }

  @Override
  protected final ChildRecordsProvider getChildRecordsProvider() {
    return childRecordsProvider;
  }

  @Override
  protected final Set<? extends PrimaryProjectDataRecord> getProjectChildElements() {
    // Passes this node so the provider can read the sample and amplicon held by its ancestors.
    return childRecordsProvider.getChildRecords(getProject(), this);
  }

}
