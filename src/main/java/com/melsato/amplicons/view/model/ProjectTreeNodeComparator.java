/*
 * Orders tree nodes by passing their records to a shared PrimaryProjectDataRecordComparator; each
 * node's record must be a PrimaryProjectDataRecord, or the cast throws ClassCastException.
 */
package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;

import java.util.Comparator;

public final class ProjectTreeNodeComparator implements Comparator<ProjectTreeNode> {

    private static final PrimaryProjectDataRecordComparator _pdrComparator = new PrimaryProjectDataRecordComparator();

    public int compare(ProjectTreeNode pdr1, ProjectTreeNode pdr2) {
       return _pdrComparator.compare((PrimaryProjectDataRecord) pdr1.getProjectDataRecord(),
                (PrimaryProjectDataRecord) pdr2.getProjectDataRecord());
    }

}
