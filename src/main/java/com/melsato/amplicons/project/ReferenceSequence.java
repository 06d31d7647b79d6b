package com.melsato.amplicons.project;

import com.melsato.amplicons.project.visitors.ProjectDataRecordVisitor;
import com.melsato.observer.EventHubAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The reference sequence is a wild type sequence, which is in turn
 * used to infer mutations based on an aligned sample sequence
 */
@Persists("RefSeq")
public class ReferenceSequence extends ProjectDataRecord implements PrimaryProjectDataRecord, ComputationElement {
    /**
     * Shared logger; generateRandom uses it for an unexpected random value.
     */
    private static final Log log = LogFactory.getLog(ReferenceSequence.class);
    private static final Resources RESOURCES = ResourceFactory.get(ReferenceSequence.class);
    
    @Persists
    private String name;

    @Persists
    private String annotation;
    
    @Persists
    private String sequence;

    @Persists
    private int startPos;

    /**
     * @param project the owning project
     * @param recId the record identifier
     */
    public ReferenceSequence(AmpliconProject project, String recId) {
        // Record with no name, annotation or sequence, starting at position 1. Each setter still
        // fires a change event.
        this(project, null, null, null, 1, recId);
    }

    /**
     * @param project the owning project
     */
    public ReferenceSequence(AmpliconProject project, String name, String annotation, String sequence) {
        this(project, name, annotation, sequence, 1, null);
    }

    /**
     * @param project the owning project
     */
    public ReferenceSequence(AmpliconProject project, String name, String annotation, String sequence, int startPos) {
        this(project, name, annotation, sequence, startPos, null);
    }

    /**
     * @param project the owning project
     */
    public ReferenceSequence(AmpliconProject project, String name, String annotation, String sequence, int startPos, String recId) {
        // The project must be set by super first, because every setter below reads it to fire its
        // event.
        super(project, recId);
        
        setName(name);
        setAnnotation(annotation);
        // A null sequence is kept as null. getSequence() turns it into "".
        setSequence(sequence);
        setStartPos(startPos);
    }

    /**
     * @return An unmodifiable set of all variants for this ref seq
     */
    public final Set<Variant> getVariants() {
        // Read from the project's reference-to-variant index, not from a field on this record.
        return getAmpliconProject().getReferenceToVariant().getVariants(this);
    }

    /**
     * @return The number of variants for this ref seq
     */
    public final int getNumVariants() {
        return getAmpliconProject().getReferenceToVariant().getNumVariants(this);
    }

    /**
     * @return An unmodifiable set of all amplicons for this ref seq
     */
    public final Set<Amplicon> getAmplicons() {
        return getAmpliconProject().getReferenceToAmplicon().getAmplicons(this);
    }

    /**
     * @return The number of amplicons for this ref seq
     */
    public final int getNumAmplicons() {
        return getAmpliconProject().getReferenceToAmplicon().getNumAmplicons(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getAnnotation() {
        return annotation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ProjectDataRecordType getType() {
        return ProjectDataRecordType.PdrReferenceSequence;
    }

    /**
     * Sets an annotation for this record and fire a PDR Annotation change event.
     * 
     * @param annotation The record's annotation.
     */
    public final void setAnnotation(String annotation) {
      // The old value is kept before it is overwritten so the change event can carry both values.
      String oldAnnotation = this.annotation;
      this.annotation = annotation;

      EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
      eventHub.fireChange(
        eventHub.createChange(this, ProjectProperty.ProjectDataRecordAnnotation, oldAnnotation, annotation));
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public final String getName() {
      return name;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public final void setName(String name) {
      String oldName = this.name;
      this.name = name;
      
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        eventHub.fireChange(
            eventHub.createChange(this, ProjectProperty.ProjectDataRecordName, oldName, name));
    }

    /**
     * @return the sequence
     */
    public final String getSequence() {
        // Callers of getSequence() never get null. Both "no sequence" and "empty sequence" come
        // back as "".
        if (sequence == null) {
            return "";
        }
        else {
            return sequence;
        }
    }
    
    /**
     * @return true if this ref seq has a sequence, false otherwise.
     */
    public final boolean hasSequence() {
        // Both null and "" count as having no sequence.
        return (sequence != null && !sequence.equals(""));
    }

    /**
     * Return the single base at the given position, taking the starting
     * position of the sequence into account.
     * 
     * @param pos position to return
     * @return the base at pos
     */
    public final String getSequence(int pos) {
        // A single position is an inclusive range of length one. With startPos 1, pos 1 returns
        // the first base.
        return getSequence(pos, pos);
    }
    
    @Override
    public final ReferenceSequence duplicate() {
    	AmpliconProject ap = getAmpliconProject();
    	
    	// The copy takes its sequence, start position, annotation and a unique name from this
    	// record.
    	ReferenceSequence newReferenceSequence = ap.makeReferenceSequence();

    	newReferenceSequence.setSequence(getSequence());
    	newReferenceSequence.setStartPos(getStartPos());
    	newReferenceSequence.setAnnotation(getAnnotation());
    	// The name is set after the annotation, so each setter fires its own event in this order.
    	newReferenceSequence.setName(ap.generateUniqueCopyName(this));
    	
    	// The copy is only added to the project after all of its fields are set.
    	ap.add(newReferenceSequence);
    	
    	return newReferenceSequence;
    }

    /**
     * Return the sequence from fromPos to toPos. The order of the parameters
     * is irrelevant. Note also that, because of the differences in representation
     * between the stored sequence and the notion of a starting position, this
     * method will behave as though the sequence itself starts at the specified 
     * position.
     * 
     * @return the sequence from fromPos to toPos. (order of parameters is
     *   irrelevant)
     * 
     * @param int fromPos first position to return (see notes)
     * @param int toPos last position to return (see notes)
     */
    public final String getSequence(int fromPos, int toPos) {
        // Positions are in the sequence's own coordinates, so they are turned into zero-based
        // string offsets. Example: startPos 100, fromPos 102, toPos 104 gives offsets 2..4.
        int startPos = getStartPos();
        int fromOffset = fromPos - startPos;
        int toOffset = toPos - startPos;
       
        // Reverse to and from if our input is in reverse order
        if (fromOffset > toOffset) {
            int tmp = toOffset;
            toOffset = fromOffset;
            fromOffset = tmp;
        }
        
        // toOffset + 1 makes the end inclusive: offsets 2..4 give 3 bases. This reads the raw
        // field, not getSequence(), and offsets outside the sequence make substring throw.
        return sequence.substring(fromOffset, toOffset+1);
    }

    /**
     * @return a 'trimmed' version of the sequence stored as ref seq.
     */
    public final String getSequenceTrimmed() {
        StringBuilder sequence = new StringBuilder(getSequence());
        
        // Sequences over 10 characters are cut to 10 and given "...", so the result is at most 13
        // characters. A sequence of exactly 10 is left unchanged.
        if (sequence.length() > 10) {
            sequence.setLength(10);
            sequence.append("...");
        }
        
        return sequence.toString();
    }

    /**
     * Sets the sequence and fires a sequence change event.
     * 
     * @param sequence the sequence to set
     */
    public final void setSequence(String sequence) {
      String oldSequence = this.sequence;
      this.sequence = sequence;

      // The event carries the raw old and new values, which may be null.
      EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
      eventHub.fireChange(
        eventHub.createChange(this, ProjectProperty.ReferenceSequenceSequence, oldSequence, sequence));
    }

    /**
     * @return the startPos
     */
    public final int getStartPos() {
        return startPos;
    }

    /**
     * @param startPos the startPos to set
     */
    public final void setStartPos(int startPos) {
      // The constructors call this too, so even a new record fires a start-position change.
      int oldStartPos = this.startPos;
      this.startPos = startPos;

      EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
      eventHub.fireChange(
        eventHub.createChange(this, ProjectProperty.ReferenceSequenceStartPosition, oldStartPos, startPos));
    }

    /**
     * Generate a random ref seq. Does add the generated ref seq to the
     * specified project.
     * 
     * @param aProj the AmpliconProject we're generating a ref seq for.
     */
    public static ReferenceSequence generateRandom(AmpliconProject aProj) {
        ReferenceSequence newRef = aProj.makeReferenceSequence();
        newRef.setName("Ref"+newRef.getRecordId());
        newRef.setAnnotation("Gene associated with disease " + newRef.getRecordId());

        // We arbitrarily add 200 - 299 random bases to the ref seq
        Random randGen = new Random();
        // nextInt(100) returns 0..99, so the length is 200..299.
        int seqLen = 200 + randGen.nextInt(100);
        StringBuilder sequence = new StringBuilder(seqLen);
        for (int i=0; i<seqLen; i++) {
            // nextInt(4) only returns 0..3, so the default branch is never reached.
            switch (randGen.nextInt(4)) {
            case 0: sequence.append('A'); break;
            case 1: sequence.append('C'); break;
            case 2: sequence.append('T'); break;
            case 3: sequence.append('G'); break;
            default:
                // This logs the loop index, not the random value.
                log.error("Impossible value "+i+" from random num generator");
            }
        }
        newRef.setSequence(sequence.toString());
        
        // Start position arbitrarily set to 1
        newRef.setStartPos(1);
        
        // The record is fully populated before it is added to the project.
        aProj.add(newRef);
        return newRef;
    }
    
    /**
     * Associates a variant with this reference sequence
     * @param variant The variant that's being associated with this reference sequence.
     */
    public final void add(Variant variant) {
      // The variant's reference is set before it is added to the project, so it is indexed under
      // this reference.
      variant.setReferenceSeq(this);
      getAmpliconProject().add(variant);
      
      EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
      // -1 is passed as the position argument of the addition event.
      eventHub.fireAddition(
        eventHub.createAddition(this, variant, Variant.class, -1));
    }
    
    /**
     * Associates an amplicon with this reference sequence
     * @param amplicon The amplicon that's being associated with this reference sequence.
     */
    public final void add(Amplicon amplicon) {
      // Same order as add(Variant): set the reference, add to the project, then fire the addition.
      amplicon.setReferenceSeq(this);
      getAmpliconProject().add(amplicon);
      
      EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
      eventHub.fireAddition(
        eventHub.createAddition(this, amplicon, Amplicon.class, -1));
    }
    
    @Override
    public final void accept(ProjectDataRecordVisitor pdrVisitor) {
        pdrVisitor.visit(this);
    }

    /**
     * {@inheritDoc}
     * 
     * The ReferenceSequence's implementation, will include an indication that
     * related Amplicons and Variants will also be removed as a consequence.
     */
     @Override
     public final String getRemovalConfirmation() {
      // Example result: "Are you sure you want to remove Reference Sequence 'X' from the
      // project?\nThis action also will remove the Reference Sequence's 2 associated Amplicons and
      // 1 associated Variant."
      String name = getName();
      
      StringBuffer sb = new StringBuffer("Are you sure you want to remove ");
      if (name == null) {
        sb.append("the Reference Sequence");
      } else {
        sb.append("Reference Sequence '");
        sb.append(name);
        sb.append("'");
      }
      sb.append(" from the project?");
      
      int numAmplicons = getAmplicons().size();
      int numVariants = getVariants().size();

      // The dependents sentence is only added when there is at least one amplicon or variant.
      if (numAmplicons+numVariants > 0) {
        sb.append("\nThis action also will remove the Reference Sequence's");
        if (numAmplicons > 0) {
          sb.append(' ');
          sb.append(numAmplicons);
          sb.append(" associated");
          sb.append(numAmplicons>1?" Amplicons":" Amplicon");
        }
        if (numVariants > 0) {
          if (numAmplicons > 0) sb.append(" and");
          sb.append(' ');
          sb.append(numVariants);
          sb.append(" associated");
          sb.append(numVariants>1?" Variants.":" Variant.");
        } else {
          sb.append('.');
        }

      }

      return sb.toString();
    }

    /**
     * {@inheritDoc}
     * 
     * This method also removes the Amplicons and Variants of this
     * ReferenceSequence from the project.
     */
    @Override
    public final void doRemoveEffect() {
    	AmpliconProject ap = getAmpliconProject();
        // Both dependent sets are removed from the project together with this record.
        Set<Amplicon> ourAmps = ap.getReferenceToAmplicon().getAmplicons(this);
        ap.remove(ourAmps);

        Set<Variant> ourVars = ap.getReferenceToVariant().getVariants(this);
        ap.remove(ourVars);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getNameBasis() {
        return RESOURCES.getString("PDR_REFERENCESEQUENCE_NAMEBASIS");
    }

    /**
     * {@inheritDoc}
     * 
     * Valid when the sequence is non-empty.
     */
    @Override
    public final boolean isValidForComputation() {
        // getSequence() never returns null, so this is just a non-empty test.
        return getSequence() != null && getSequence().length() > 0;
    }

    /**
     * @param targetStart Start of region in question
     * @param targetEnd End of region in question
     * @return true if this ReferenceSequence covers the target range (targetStart,targetEnd)
     */
    public final boolean hasTargetRange(int targetStart, int targetEnd) {
        // getSequence() never returns null, so seqLen is simply the stored length.
        int seqLen = getSequence() == null ? 0 : getSequence().length();
        int minPos = getStartPos();
        // Last covered position, inclusive. Example: startPos 10 and 5 bases give 10..14, so
        // (10,14) is covered and (10,15) is not.
        int maxPos = getStartPos() + seqLen - 1;
        
        // Only the two ends are checked. The order of targetStart and targetEnd is not normalized.
        return targetStart >= minPos && targetEnd <= maxPos;
    }
}
