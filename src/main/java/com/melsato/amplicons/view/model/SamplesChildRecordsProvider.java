/*
 * Lists the child records of a node in the samples-rooted tree, chosen by the type of the node's
 * record. The description node yields the project's samples. A sample yields its amplicons. An
 * amplicon yields its read data groups for the sample above it, and a read data group yields the
 * read data for that group, sample and amplicon. Any other type, or a null result, gives an empty
 * set.
 */
package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.Sample;

import java.util.Collections;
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
public final class SamplesChildRecordsProvider implements ChildRecordsProvider {

  @Override
  public Set<? extends PrimaryProjectDataRecord> getChildRecords(final AmpliconProject project,
                                                                 final ProjectTreeNode node) {
    Set<? extends PrimaryProjectDataRecord> childPdrs = null;
    final ProjectDataRecord pdr = node.getProjectDataRecord();
    if (pdr instanceof AmpliconProjectDescription) {
      childPdrs = project.getSamples();
    } else if (pdr instanceof Sample) {
      final Sample s = (Sample) pdr;
      childPdrs = s.getAmplicons();
    } else if (pdr instanceof Amplicon) {
      final Amplicon a = (Amplicon) pdr;
      // An amplicon's children depend on which sample it sits under, so the parent node must hold
      // a Sample or the cast fails.
      final Sample s = (Sample) node.getParentNode().getProjectDataRecord();
      childPdrs = a.getReadDataGroupsForSample(s);
    } else if (pdr instanceof ReadDataGroup) {
      final ReadDataGroup rdg = (ReadDataGroup) pdr;
      // The path from this node up must be group, then amplicon, then sample.
      final Sample s = (Sample) node.getParentNode().getParentNode().getProjectDataRecord();
      final Amplicon a = (Amplicon) node.getParentNode().getProjectDataRecord();
      childPdrs = a.getReadDatasForSampleReadDataGroup(s, rdg);
    }
    if (childPdrs == null) {
      childPdrs = Collections.emptySet();
    }
    return childPdrs;
  }
}
