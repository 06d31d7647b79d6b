package com.melsato.amplicons.project;

import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.amplicons.mid.MinEdit;
import com.melsato.amplicons.project.backindex.MIDGroupToMIDSequence;
import com.melsato.amplicons.project.visitors.ProjectDataRecordVisitor;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.EventHubAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Persisted under the tag "MIDSeq". The group reference is persisted under the name "midGroup".
 */
@Persists("MIDSeq")
public class MIDSequence extends ProjectDataRecord implements PrimaryProjectDataRecord, ComputationElement {

    private static final Log log = LogFactory.getLog(MIDSequence.class);
    private static final Resources RESOURCES = ResourceFactory.get(MIDSequence.class);

    @Persists
    private String name;

    @Persists
    private String annotation;

    @Persists("midGroup")
    private MIDGroup midGroup;

    @Persists
    private String sequence;

    /**
     * Internal constructor, used by AmpliconProject.makeMIDSequence.
     * @param project container for the new MIDSequence
     * @param recId id for the new MIDSequence
     */
    public MIDSequence(AmpliconProject project, String recId) {
        this(project, null, null, null, recId);
    }

    public MIDSequence(AmpliconProject ps, String name, String annotation, String sequence) {
        this(ps, name, annotation, sequence, (String) null);
    }

    // startPos is not used.
    public MIDSequence(AmpliconProject project, String name, String annotation, String sequence, int startPos) {
        this(project, name, annotation, sequence, (String) null);
    }

    /**
     * Each setter fires its own change event, so building a record raises three events through the
     * project's event hub.
     */
    public MIDSequence(AmpliconProject project, String name, String annotation, String sequence, String recId) {
        super(project, recId);
        setName(name);
        setAnnotation(annotation);
        setSequence(sequence);
    }

    @Override
    public final String getAnnotation() {
        return annotation;
    }

    @Override
    public final ProjectDataRecordType getType() {
        return ProjectDataRecordType.PdrMIDSequence;
    }

    public final void setAnnotation(String annotation) {
        String oldAnnotation = this.annotation;
        this.annotation = annotation;
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        eventHub.fireChange(eventHub.createChange(this, ProjectProperty.ProjectDataRecordAnnotation, oldAnnotation, annotation));
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final void setName(String name) {
        String oldName = this.name;
        this.name = name;
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        eventHub.fireChange(eventHub.createChange(this, ProjectProperty.ProjectDataRecordName, oldName, name));
    }

    /**
     * A null sequence is returned as "", so callers can call length() and toUpperCase() without a
     * null check.
     */
    public final String getSequence() {
        if (sequence == null) return "";
        return sequence;
    }


    /**
     * Compute and return the minimum edit distance between this MID Sequence and
     * another MID Sequence.
     * @param other another MID Sequence (or code will fail)
     * @return edit distance or -1 if one of the sequences has zero length.
     */
    public final int minEditDistance(MIDSequence other) {
        // Case is ignored: the distance between "acgt" and "ACGT" is that of two identical
        // strings.
        String thisSeq = getSequence().toUpperCase();
        String otherSeq = other.getSequence().toUpperCase();
        return (thisSeq.length() == 0 || otherSeq.length() == 0) ?
            -1
          : MinEdit.minEditDistance(thisSeq, otherSeq);
    }

    /**
     * Generate a copy of the MIDSequence.  This method has side effects.  It
     * creates a new MIDSequence, stores it in the project, assigns a unique
     * copy name to the new MIDSequence, and, finally, returns the new MIDSequence.
     * @return a new MIDSequence (already in the project) that is a copy of this MIDSequence.
     */
    @Override
    public final MIDSequence duplicate() {
        AmpliconProject ap = getAmpliconProject();
        // The group is not copied, so the duplicate starts without a MID Group. Its name is made
        // unique before it is added to the project.
        MIDSequence newMid = ap.makeMIDSequence();
        newMid.setSequence(getSequence());
        newMid.setAnnotation(getAnnotation());
        newMid.setName(ap.generateUniqueCopyName(this));
        ap.add(newMid);
        return newMid;
    }

    /**
     * Compute the multiway minimal edit distance between a vector of MIDSequences.
     * If there are fewer than two MIDSequences, "-1, -1" is returned.
     * @param uids MIDSequences for which the minimum of minimal edit distances is required.
     * @return the minimum and the maximum of the minimum edit distances between the MIDSequences.
     */
    public static Pair<Integer, Integer> minOfMinEditDistances(MIDSequence[] uids) {
        int numUids = uids.length;
        int minOfMin = -1;
        int maxOfMin = -1;
        if (numUids > 1) {
            for (int i = 0 ; i < numUids ; ++i ) {
                for (int j = i + 1 ; j < numUids ; ++j) {
                    int minDist = uids[i].minEditDistance(uids[j]);
                    if (minDist == -1) { continue; }
                    if (minOfMin == -1 || minDist < minOfMin) { minOfMin = minDist; }
                    if (maxOfMin < minDist) { maxOfMin = minDist; }
                }
            }
        } 
        return new PairImpl<>(minOfMin, maxOfMin);
    }

    /**
     * Unlike isValidForComputation, this checks the raw field, so null and "" both count as having
     * no sequence.
     */
    public final boolean hasSequence() {
        return (sequence != null) && !sequence.equals("");
    }

    /**
     * Sequences longer than 10 characters are cut to the first 10 plus "...". A 12-character
     * sequence becomes 13 characters long.
     */
    public final String getSequenceTrimmed() {
        StringBuilder sequence = new StringBuilder(getSequence());
        if (sequence.length() > 10 ) {
            sequence.setLength(10);
            sequence.append("...");
        }
        return sequence.toString();
    }

    public final void setSequence(String sequence) {
        String oldSequence = this.sequence;
        this.sequence = sequence;
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        eventHub.fireChange(eventHub.createChange(this, ProjectProperty.MIDSequenceSequence, oldSequence, sequence));
    }

    public final MIDGroup getMIDGroup() {
        return midGroup;
    }

    /**
     * For an active record, the old group's back-index entry must be removed before the field
     * changes, because the removal looks the group up from the field. The new entry is added after
     * the change. Inactive records only store the field, and doAddEffect registers them later.
     */
    public final void setMIDGroup(MIDGroup uidGroup) {
        MIDGroup oldUidGroup = midGroup;
        if (uidGroup != oldUidGroup) {
            if (isActiveRecord()) {
                doRemoveEffectUIDGroup();
                midGroup = uidGroup;
                doAddEffectUIDGroup();
                EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
                ChangeEvent<AmpliconProject> event = eventHub.createChange(this, ProjectProperty.MIDSequenceMIDGroup, oldUidGroup, uidGroup);
                eventHub.fireChange(event);
            } else {
                midGroup = uidGroup;
            }
        }
    }

    @Override
    public final void doAddEffect() {
        doAddEffectUIDGroup();
    }

    public final void doAddEffectUIDGroup() {
        MIDGroup uidGroup = getMIDGroup();
        if (uidGroup != null) {
            getAmpliconProject().getMIDGroupToMIDSequence().add(uidGroup, this);
        }
    }

    public final Set<Mux> getMuxes() {
        // A Mux is associated to this MID through Mux/MID1/MID2 tuples. Get those.
        AmpliconProject ap = getAmpliconProject();
        Set<Mux> muxes = new HashSet<>();
        muxes.addAll(ap.getMID1ToMuxMID1Tuple().getMuxes(this));
        muxes.addAll(ap.getMID2ToMuxMID2Tuple().getMuxes(this));
        return muxes;
    }

    /**
     * Only the Mux tuples that reference this MID are removed. The Muxes themselves stay in the
     * project.
     */
    public final void doRemoveEffectUIDMux() {
        AmpliconProject ap = getAmpliconProject();
        // Need intermediate collections to prevent concurrent modification of indices
        Collection<MuxMID1Tuple> muxUid1Tuples = new ArrayList<>(ap.getMID1ToMuxMID1Tuple().getMuxUID1Tuples(this));
        Collection<MuxMID2Tuple> muxUid2Tuples = new ArrayList<>(ap.getMID2ToMuxMID2Tuple().getMuxUID2Tuples(this));
        ap.remove(muxUid1Tuples);
        ap.remove(muxUid2Tuples);
    }

    public final void doRemoveEffectUIDGroup() {
        MIDGroup uidGroup = getMIDGroup();
        if (uidGroup != null) {
            AmpliconProject ap = getAmpliconProject();
            MIDGroupToMIDSequence uidg2uid = ap.getMIDGroupToMIDSequence();
            // True value of this line depends on uidGroup and MIDSequence both being part of
            // this project.
            uidg2uid.remove(uidGroup, this);
        }
    }

    /**
     * Generate a MIDSequence from random elements, put it into the project, and return
     * it to the caller.
     * @param aProj Project into which the new MIDSequence will be placed.
     * @param newUIDGroup Group to which the MIDSequence will be added.
     * @param seqLen Length for the randomly generated MID.
     * @return The randomly generated MIDSequence (which has been added to the project).
     */
    public static MIDSequence generateRandom(AmpliconProject aProj, MIDGroup newUIDGroup, int seqLen) {
        // As with the group factory, the group is set before the sequence is added to the project,
        // so the back-index entry is created by doAddEffect on add.
        MIDSequence uidSeq = aProj.makeMIDSequence();
        uidSeq.setName("MID" + uidSeq.getRecordId());
        uidSeq.setAnnotation("Randomly chosen MID " + uidSeq.getRecordId());
        uidSeq.setMIDGroup(newUIDGroup);
        Random randGen = new Random();
        StringBuilder sequence = new StringBuilder(seqLen);
        for (int i = 0; i < seqLen; ++i) {
            switch (randGen.nextInt(4)) {
                case 0: sequence.append('A'); break;
                case 1: sequence.append('C'); break;
                case 2: sequence.append('T'); break;
                case 3: sequence.append('G'); break;
                default:
                    log.error( "Impossible value " + i + " from random num generator");
            }
        }
        uidSeq.setSequence(sequence.toString());
        aProj.add(uidSeq);
        return uidSeq;
    }

    @Override
    public final void accept(ProjectDataRecordVisitor pdrVisitor) {
        pdrVisitor.visit(this);
    }


    @Override
    public final String getRemovalConfirmation() {
        String name = getName();
        StringBuffer sb = new StringBuffer("Are you sure you want to remove ");
        if (name == null) {
            sb.append("the MID Sequence");
        } else {
            sb.append("MID Sequence '");
            sb.append(name);
            sb.append("'");
        }
        sb.append(" from the project?");

        // getMuxes counts each Mux once, even when it uses this MID in both slots.
        int numMuxes = getMuxes().size();
        if (numMuxes > 0) {
            sb.append("\nThis MID Sequence is currently associated with");
            if (numMuxes > 0)  {
                sb.append(' ');
                sb.append(numMuxes);
                sb.append((numMuxes > 1)? " Multiplexers" : " Multiplexer");
            }
            sb.append(".\n");
            if (numMuxes > 1) { sb.append("Those associations"); }
            else { sb.append("That association"); }
            sb.append(" will also be removed with the MID Sequence.");
        }
        return sb.toString();
    }

    public final String getRemoveAssociationConfirmation() {
        String name = getName();
        StringBuffer sb = new StringBuffer("Are you sure you want to remove the association of ");
        if (name == null) {
            sb.append("the MID Sequence");
        } else {
            sb.append("MID Sequence '");
            sb.append(name);
            sb.append("'");
        }
        sb.append(" with its current MID Group?");
        return sb.toString();
    }

    @Override
    public final void doRemoveEffect() {
        doRemoveEffectUIDGroup();
        doRemoveEffectUIDMux();
    }

    @Override
    public final String getNameBasis() {
        return RESOURCES.getString("PDR_MIDSEQUENCE_NAMEBASIS");
    }

    @Override
    public final boolean isValidForComputation() {
        return (getSequence() != null) &&  getSequence().length() > 0;
    }


}
