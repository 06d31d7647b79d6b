package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Supplies the children in the MID tree:
 * 
 * <pre>
 * Root: AmpliconProjectDescription
 *   MIDGroup
 *     MIDSequence
 *   MIDSequence without a group
 * </pre>
 */
public final class MIDGroupChildRecordsProvider implements ChildRecordsProvider {

    @Override
    public Set<? extends PrimaryProjectDataRecord> getChildRecords(final AmpliconProject project,
            final ProjectTreeNode node) {
        // Null marks "no children yet" and is replaced by an empty set at the end.
        Set<? extends PrimaryProjectDataRecord> childPdrs = null;
        final ProjectDataRecord pdr = node.getProjectDataRecord();
        if (project == null) {
            // There are no elements without a project.
            childPdrs = null;
        } else if (pdr instanceof AmpliconProjectDescription) {
            // The groups and, beside them, the sequences that belong to no group, merged into a
            // new set so the project's own sets are not changed.
            final Set<PrimaryProjectDataRecord> rootChildren =
                    new HashSet<PrimaryProjectDataRecord>(project.getMIDGroups());
            for (final MIDSequence mid : project.getMIDSequences()) {
                // A sequence with a group is left out here; it is listed under its group instead.
                if (mid.getMIDGroup() == null) {
                    rootChildren.add(mid);
                }
            }
            childPdrs = rootChildren;
        } else if (pdr instanceof MIDGroup) {
            // A group's children are exactly the sequences it reports; for any other record type
            // childPdrs stays null.
            childPdrs = ((MIDGroup) pdr).getMIDSequences();
        }
        // MID sequences and any other record type have no children here; callers never get null.
        if (childPdrs == null) {
            childPdrs = Collections.emptySet();
        }
        return childPdrs;
    }
}
