package com.melsato.amplicons.project;

import com.melsato.amplicons.project.visitors.ProjectDataRecordVisitor;
import com.melsato.observer.EventHubAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Records of this type are persisted under the tag "MIDG"; the name and annotation fields below
 * are saved with it, while member sequences are kept in the project's group-to-sequence back
 * index.
 */
@Persists("MIDG")
public class MIDGroup extends ProjectDataRecord implements PrimaryProjectDataRecord {

    private static final Resources RESOURCES = ResourceFactory.get(MIDGroup.class);

    @Persists
    private String name;

    @Persists
    private String annotation;

    public MIDGroup(AmpliconProject project) { this(project, null); }

    public MIDGroup(AmpliconProject project, String recId) {
        super(project, recId);
    }

    @Override
    public final String getAnnotation() { return annotation; }

    @Override
    public final ProjectDataRecordType getType() {
        return ProjectDataRecordType.PdrMIDGroup;
    }

    /**
     * The field is assigned before the change event fires, so listeners that read the group see
     * the new value; the event also carries the old value.
     */
    public final void setAnnotation(String annotation) {
        String oldAnnotation = this.annotation;
        this.annotation = annotation;
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        eventHub.fireChange(eventHub.createChange(this, ProjectProperty.ProjectDataRecordAnnotation,
                oldAnnotation, annotation));
    }

    @Override
    public final String getName() { return name; }

    /**
     * Same order as setAnnotation: assign first, then fire a change with the old and new names.
     */
    @Override
    public final void setName(String name) {
        String oldName = this.name;
        this.name = name;
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        eventHub.fireChange(eventHub.createChange(this, ProjectProperty.ProjectDataRecordName,
                oldName, name));
    }

    /**
     * Checks whether the MIDSequence could be added to this MIDGroup without
     * conflicting in length or sequence with the MIDs already in the group.
     *
     * @param mid incoming MIDSequence object.
     * @return null if there is no incompatibility, otherwise a non-empty message
     * explaining the problem.
     */
    public final String getIncompatibilityAddMidMessage(MIDSequence mid) {
        return getIncompatibilityAddMidMessage(mid, false);
    }

    /**
     * With revalidate false, a MID already in the group passes without checks. With revalidate
     * true it is compared against every other member, skipping only itself by identity.
     */
    public final String getIncompatibilityAddMidMessage(MIDSequence mid, boolean revalidate) {
        String midSequence = mid.getSequence();
        Set<MIDSequence> mids = getMIDSequences();
        // A MID with no sequence never conflicts, because getSequence returns "" rather than null
        // for an unset sequence.
        if ((midSequence == null) || (midSequence.length() == 0) || (!revalidate && mids.contains(mid))) {
            return null; // pass the limited case
        } else {
            int midLength = midSequence.length();
            for (MIDSequence midi : mids) {
                if (midi == mid) continue;
                String midiSequence = midi.getSequence();
                if ((midiSequence != null) && (midiSequence.length() != 0)) {
                    // All non-empty sequences in a group must share one length; members with empty
                    // sequences are ignored here.
                    if (midiSequence.length() != midLength) {
                        return "MID '" + mid.getName() + "' " +
                                "has a different sequence length (" + midLength + ") " +
                                "than another MID ('" + midi.getName() + "', length=" + midiSequence.length() +
                                ") " +
                                "already in MID Group '" + getName() + "'.";
                    }
                    // This comparison ignores case, like isAddValid, so "acgt" and "ACGT"
                    // are reported as duplicates here.
                    if (midiSequence.equalsIgnoreCase(midSequence)) {
                        // We're pretty strict right now.
                        return "MID '" + mid.getName() + "' " +
                                "has the same sequence (" + midSequence + ") " +
                                "as another MID ('" + midi.getName() + "') " +
                                "already in MID Group '" + getName() + "'.";
                    }
                }
            }
            return null;
        }
    }

    /**
     * Membership is read from the project's back index on every call, not stored on the group, so
     * the result reflects the current project state.
     */
    public final Set<MIDSequence> getMIDSequences() {
        return getAmpliconProject().getMIDGroupToMIDSequence().getMIDSequences(this);
    }

    public final int getNumMIDSequences() {
        return getAmpliconProject().getMIDGroupToMIDSequence().getNumMIDSequences(this);
    }

    @Override
    public final void doRemoveEffect() {
        doRemoveEffectMIDSequences();
    }

    /**
     * Removing the group removes its member MIDSequences from the project as well, and each of
     * those removes its own Mux tuples.
     */
    public final void doRemoveEffectMIDSequences() {
        getAmpliconProject().remove(getMIDSequences());
    }

    @Override
    public final String getRemovalConfirmation() {
        String name = getName();
        StringBuilder sb = new StringBuilder();
        sb.append("Are you sure you want to remove ");
        if (name == null) {
            sb.append("the MID Group");
        } else {
            sb.append("MID Group '");
            sb.append(name);
            sb.append('\'');
        }
        sb.append(" from the project? ");

        // Example: 2 sequences tied to 3 distinct Muxes produce "...its 2 MID Sequences." followed
        // by "associated with 3 Multiplexers".
        Set<MIDSequence> midSequences = getMIDSequences();
        int numSeqs = midSequences.size();
        if (numSeqs > 0) {
            sb.append("\nThis action also will remove the project's ");
            sb.append((numSeqs == 1) ? "copy " : "copies ");
            sb.append("of the group's ");
            sb.append(numSeqs);
            sb.append(" MID Sequence");
            sb.append((numSeqs == 1) ? '.' : "s.");
        }

        // A set is used so that a Mux linked to several member sequences, or through both MID1 and
        // MID2, is counted only once.
        Set<Mux> muxes = new HashSet<>();
        for (MIDSequence uid : midSequences) {
            muxes.addAll(uid.getMuxes());
        }
        if (muxes.size() > 0) {
            sb.append("\n");
            if (numSeqs > 1) { sb.append("Those MID Sequences are"); }
            else {sb.append("That MID Sequence is"); }
            sb.append(" associated with ");
            sb.append(muxes.size());
            if (muxes.size() > 1) {
                sb.append(" Multiplexers");
            } else {
                sb.append(" Multiplexer");
            }
            sb.append(".\n");
            if (muxes.size() > 1 || numSeqs > 1) {sb.append("Those associations");}
            else { sb.append("That association"); }
            sb.append(" will also be removed with the group.");
        }
        return sb.toString();
    }

    /**
     * The argument counts groups to generate, not sequences, and each new group is a distinct
     * record in the set.
     */
    public static Set<MIDGroup> generateRandom(AmpliconProject aProj, int numGroups) {
        Set<MIDGroup> uigSet = new HashSet<>();
        for (int i = 0 ; i < numGroups ; ++i) {
            uigSet.add(generateRandom(aProj));
        }
        return uigSet;
    }

    public static MIDGroup generateRandom(AmpliconProject aProj) {
        MIDGroup newUIDGroup = aProj.makeMIDGroup();
        Random rand = new Random();
        // The value is one of 1, 2, 4, 8 or 16, and it is passed to MIDSequence.generateRandom as
        // the sequence length even though the annotation calls it a count of uids. So every group
        // gets exactly one MID of that length.
        int numUIDs = (int) Math.pow(2, rand.nextInt(5));
        // The name is built from the record id, so a group's name is unique as long as its record
        // id is unique.
        newUIDGroup.setName("UIDGroup" + newUIDGroup.getRecordId());
        newUIDGroup.setAnnotation("Contains " + numUIDs + " uids");
        MIDSequence.generateRandom(aProj, newUIDGroup, numUIDs);
        aProj.add(newUIDGroup);
        return newUIDGroup;
    }

    /**
     * The group is set before the sequence is added to the project. The sequence is not yet active
     * at that point, so setMIDGroup only stores the field, and adding to the project registers it
     * in the back index.
     */
    public final void add(MIDSequence uidSequence) {
        uidSequence.setMIDGroup(this);
        getAmpliconProject().add(uidSequence);
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        eventHub.fireAddition(eventHub.createAddition(this, uidSequence, MIDSequence.class, -1));
    }

    @Override
    public final void accept(ProjectDataRecordVisitor pdrVisitor) { pdrVisitor.visit(this); }

    /**
     * This should loop through all the MIDSequences in the group, testing for
     * length conformity and identical sequences (of course, be sure that this
     * new MID is not already in the group!).
     * @param newUIDSequence the MIDSequence to validate.
     * @return true if this MID may be added to the container, false otherwise.
     */
    public final boolean isAddValid(MIDSequence newUIDSequence) {
        String newUIDSeq = newUIDSequence.getSequence();
        int newUIDSeqLen = (newUIDSeq == null) ? 0 : newUIDSeq.length();
        // An empty or unset candidate is always accepted.
        if (newUIDSeqLen == 0) return true;
        // Comparison ignores case, so "acgt" and "ACGT" count as the same sequence.
        String newUIDSeqUpper = newUIDSeq.toUpperCase();
        for (MIDSequence uidSequence : getMIDSequences()) {
            String seq = uidSequence.getSequence();
            if (seq != null) {
                int seqLen = seq.length();
                if (seqLen == 0) continue;
                // Unlike getIncompatibilityAddMidMessage, the candidate is not skipped when it is
                // already a member. An existing member with a non-empty sequence therefore matches
                // itself and returns false.
                if (seqLen != newUIDSeqLen || seq.toUpperCase().equals(newUIDSeqUpper)) return false;
            }
        }
        return true;
    }

    /**
     * Given this MID Group and another MIDSequence object (which might already
     * be in the group or it might be an import candidate going into the group),
     * compare all the existing sequences in the group against the import
     * candidate.  If an existing sequence differs in length from the candidate
     * or has the same sequence, we generate an error message describing the
     * problem.
     *
     * @param mid the MIDSequenceObject to test for incompatibility.
     * @return null if there is no incompatibility, otherwise a String
     * with non-zero length describing the incompatibility in sufficient
     * detail for a user to fix the problem.
     */
    private String getIncompatibilityAddToGroupMessage(MIDSequence mid) {
        Collection<MIDSequence> mids = getMIDSequences();
        // A candidate that is already a member is accepted without checking.
        if (mids.contains(mid)) return null;
        String midSequence = mid.getSequence().toUpperCase();
        int midLength = midSequence.length();
        for (MIDSequence midi : mids) {
            String midiSequence = midi.getSequence().toUpperCase();
            // If either sequence is empty, no length or identity check is applied.
            if ((midiSequence != null) && (midiSequence.length() != 0)
                    && (midLength != 0)) {
                if (midiSequence.length() != midLength) {
                    return "In MID Group '" + getName() + "' a pre-existing MID ('" + midi.getName()
                            + "' has a different sequence length (" + midiSequence.length() +
                            ") than MID '" + mid.getName() + "' (" + midLength + ").";
                }
                if (midiSequence.equals(midSequence)) {
                    // We're pretty strict right now.
                    return "In MID Group '" + getName()
                            + "' a pre-existing MID ('" + midi.getName()
                            + "' has a has the same sequence (" + midiSequence
                            + ") as MID '"
                            + mid.getName() + "'.";
                }
            }
        }
        return null;
    }

    @Override
    public final String getNameBasis() {
        return RESOURCES.getString("PDR_MIDGROUP_NAMEBASIS");
    }
}
