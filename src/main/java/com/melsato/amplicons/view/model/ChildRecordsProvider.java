package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;

import java.util.Set;

/**
 * Decides which records are the children of a node in one kind of project tree.
 * 
 * Implementations are stateless and shared; nodes compare their providers by identity.
 */
public interface ChildRecordsProvider {

    /**
     * @param project the project the tree shows
     * @param node the node whose children are wanted; its ancestors may narrow the result
     * @return the child records, unsorted; never null
     */
    Set<? extends PrimaryProjectDataRecord> getChildRecords(AmpliconProject project, ProjectTreeNode node);
}
