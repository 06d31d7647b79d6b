package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.PrimaryProjectDataRecordWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MIDGroupWrapper implements PrimaryProjectDataRecordWrapper<MIDGroup> {
    private transient MIDGroup midGroup;
    private int logicalLength;
    private transient AmpliconProject ampliconProject;

    /**
     * A wrapper around a real group uses logicalLength -1, so it is neither the all-MIDs nor a
     * length-based group.
     */
    public MIDGroupWrapper(MIDGroup midGroup) {
        this.midGroup = midGroup;
        logicalLength = -1;
    }

    /**
     * Logical group: length 0 means all MIDs, a positive length means MIDs of that sequence
     * length.
     */
    public MIDGroupWrapper(AmpliconProject ampliconProject, int logicalLength) {
        midGroup = null;
        this.logicalLength = logicalLength;
        this.ampliconProject = ampliconProject;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;

        if (other == null || !(other instanceof MIDGroupWrapper)) return false;

        MIDGroupWrapper otherMIDGroupWrapper = (MIDGroupWrapper) other;
        MIDGroup otherMIDGroup = otherMIDGroupWrapper.getDelegate();

        // Two logical wrappers are equal when their lengths match; a logical wrapper never equals
        // a real one.
        if (midGroup == null && otherMIDGroup == null) return logicalLength == otherMIDGroupWrapper.getLogicalLength();

        return midGroup != null && midGroup.equals(otherMIDGroup);
    }

    public final int hashCode() {
        if (midGroup == null) return logicalLength;
        else return midGroup.hashCode();
    }

    /**
     * Turning a logical wrapper into a real one resets the length to -1 so the logical-group
     * checks stop matching.
     */
    public final void setDelegate(MIDGroup midGroup) {
        this.midGroup = midGroup;
        logicalLength = -1;
    }

    public final String getName() {
        if (midGroup != null) return midGroup.getName();
        else if (logicalLength > 0) return "[Length " + logicalLength + " compatible MIDs]";
        else return "[All MIDs]";
    }

    public final MIDGroup getDelegate() {
        return midGroup;
    }

    public final int getLogicalLength() {
        return logicalLength;
    }

    public final List<MIDSequence> getMIDSequences() {
        List<MIDSequence> midList = new ArrayList<MIDSequence>();

        if (midGroup != null) {
            for (MIDSequence midSeq : midGroup.getMIDSequences())
                midList.add(midSeq);
        } else {
            for (MIDSequence midSeq : ampliconProject.getMIDSequences()) {
            	String sequenceText = midSeq.getSequence();
                int length = sequenceText == null ? 0 : sequenceText.length();
                // Sequences with missing or empty text are kept in every logical group. For
                // example, with length 6, sequences of length 6 and 0 are kept and length 8 is
                // skipped.
                if (logicalLength != 0 && length != 0 && length != logicalLength) continue;
                midList.add(midSeq);
            }
        }
        return midList;
    }

    public final boolean isAllMIDsGroup() {
        return logicalLength == 0;
    }

    public final boolean isLengthBasedGroup() {
        return logicalLength > 0;
    }


    /**
     * Indicates if this MIDGroupWrapper is compatible with a user-generated MID selection.
     * <p/>
     * A MIDGroupWrapper wrapping a real MIDGroup is compatible with a list of MIDSequences,
     * if that list of MIDSequences is contained in the list of containing MIDSequences (and
     * thus forms a subset).
     * <p/>
     * MIDGroupWrapper wrapping logical groups (representing all MIDs of given length or
     * all MIDs) are compatible with any list as long as all MIDs in that list are of a
     * certain length.
     *
     * @param rMIDSequences List of MIDSequences
     * @return true if this MIDGroupWrapper is compatible with the list of MIDSequences, false
     *         otherwise.
     */
    public final boolean isCompatibleWith(Collection<MIDSequence> rMIDSequences) {
        // An empty collection is compatible with every group.
        Set<MIDSequence> compatibleSequences = new HashSet<MIDSequence>(getMIDSequences());
        return compatibleSequences.containsAll(rMIDSequences);
    }


    public final Class<MIDGroup> getWrappedClass() {
        return MIDGroup.class;
    }
}
