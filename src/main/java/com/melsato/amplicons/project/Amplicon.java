package com.melsato.amplicons.project;

import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.amplicons.project.backindex.ReadDataMuxToReadDataMuxAmpliconTuple;
import com.melsato.amplicons.project.visitors.ProjectDataRecordVisitor;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.EventHubAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Primary record for an amplicon, or DNA to sequence.
 * 
 * The amplicon is the DNA region to sequence in Amplicon Sequencing. It
 * represents a region of DNA (as defined by PCR primers) which is targeted
 * for amplification and sequencing.
 */
@Persists("Amp")
public class Amplicon extends ProjectDataRecord implements PrimaryProjectDataRecord, ComputationElement {

  private static final Resources RESOURCES = ResourceFactory.get(Amplicon.class);

  /** Target coordinate value indicating that no target coordinate is set. */
  private static final int TARGET_COORD_UNSET = -1;

  ///////////////////////////////////////////////////////////////////////////
  //
  // Instance Variables
  //
  ///////////////////////////////////////////////////////////////////////////

  /** UI name used to identify the amplicon. */
  @Persists
  private String name;

  /** Arbitrary annotation for the Amplicon. */
  @Persists
  private String annotation;

  /** First primer used to generate the amplicon. */
  @Persists
  private String primer1;

  /** Second primer used to generate the amplicon. */
  @Persists
  private String primer2;

  /** Reference sequence for the amplicon. */
  @Persists
  private ReferenceSequence referenceSeq;

  /**
   * Start position (inclusive) of the target of this amplicon in the
   * reference sequence, between primer1 and primer2.
   * 
   * A value of -1 indicates that the target is unset and the primer
   * coordinates are used instead.
   */
  @Persists
  private int targetStart;

  /**
   * Target-end position (inclusive).
   * For field descriptions, see {@link #setTargetStart(int)}.
   */
  @Persists
  private int targetEnd;

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Constructor Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   * 
   * @param project the Amplicon Project to which the Amplicon belongs.
   */
  public Amplicon(AmpliconProject project) {
    this(project, null);
  }

  /**
   * Constructor.
   * 
   * @param project the Amplicon Project to which the Amplicon belongs.
   * @param recId the record identifier to map back to project's records.
   */
  public Amplicon(AmpliconProject project, String recId) {
    super(project, recId);
    // The target starts unset, so primer coordinates govern until a caller sets both ends.
    unsetTargetCoords();
  }

  /**
   * Sets both target ends to -1. Each setter fires its own change event unless the event hub is
   * silent.
   */
  public final void unsetTargetCoords() {
    setTargetStart(TARGET_COORD_UNSET);
    setTargetEnd(TARGET_COORD_UNSET);
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Getter/Setter Accessor Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public final String getAnnotation() {
    return annotation;
  }

  @Override
  public final ProjectDataRecordType getType() {
    return ProjectDataRecordType.PdrAmplicon;
  }

  /**
   * Fires a change event on every call, even when the new value equals the old one.
   */
  public final void setAnnotation(String annotation) {
    String oldAnnotation = this.annotation;
    this.annotation = annotation;
    EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
    eventHub.fireChange(eventHub.createChange(
        this, ProjectProperty.ProjectDataRecordAnnotation, oldAnnotation, annotation));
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
    eventHub.fireChange(eventHub.createChange(
        this, ProjectProperty.ProjectDataRecordName, oldName, name));
  }

  public final String getPrimer1() {
    return primer1;
  }

  public final void setPrimer1(String primer1) {
    String oldPrimer1 = this.primer1;
    this.primer1 = primer1;
    EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
    eventHub.fireChange(eventHub.createChange(
        this, ProjectProperty.AmpliconPrimer1, oldPrimer1, primer1));
  }

  public final String getPrimer2() {
    return primer2;
  }

  public final void setPrimer2(String primer2) {
    String oldPrimer2 = this.primer2;
    this.primer2 = primer2;
    EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
    eventHub.fireChange(eventHub.createChange(
        this, ProjectProperty.AmpliconPrimer2, oldPrimer2, primer2));
  }

  public final int getTargetEnd() {
    return targetEnd;
  }

  /**
   * Set target-end position (inclusive).
   * For field descriptions, see {@link #setTargetStart(int)}.
   * 
   *  @param targetEnd the target-end position.
   */
  public final void setTargetEnd(int targetEnd) {
    int oldTargetEnd = this.targetEnd;
    this.targetEnd = targetEnd;
    EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
    // Target changes skip the event while the hub is silent, unlike the other setters, which
    // always fire.
    if (!eventHub.isSilent()) {
      eventHub.fireChange(eventHub.createChange(
          this, ProjectProperty.AmpliconTargetEnd, oldTargetEnd, targetEnd));
    }
  }

  public final int getTargetStart() {
    return targetStart;
  }

  /**
   * Set the start position (inclusive) of the target of this amplicon in
   * the reference sequence, between primer1 and primer2.
   * 
   * A value of -1 marks the target as unset.
   * 
   * @param targetStart the position where this target starts (inclusive) in the reference seq.
   */
  public final void setTargetStart(int targetStart) {
    int oldTargetStart = this.targetStart;
    this.targetStart = targetStart;
    EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
    if (!eventHub.isSilent()) {
      eventHub.fireChange(eventHub.createChange(
          this, ProjectProperty.AmpliconTargetStart, oldTargetStart, targetStart));
    }
  }

  public final ReferenceSequence getReferenceSeq() {
    return referenceSeq;
  }

  public final void setReferenceSeq(ReferenceSequence referenceSeq) {
    ReferenceSequence oldReferenceSeq = this.referenceSeq;
    // Reassigning the same reference is a no-op, so no event fires and the target coordinates are
    // kept.
    if (referenceSeq != oldReferenceSeq) {
      // For a record not yet active, only the field changes, and the reference index is left
      // alone. doAddEffect adds the index entry later.
      if (isActiveRecord()) {
        // Order matters here: the old link is removed while the field still holds the old
        // reference, and only then is the field replaced and the new link added.
        doRemoveEffectReferenceSeq();
        this.referenceSeq = referenceSeq;
        doAddEffectReferenceSeq();
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        ChangeEvent<AmpliconProject> event = eventHub.createChange(
            this, ProjectProperty.ReferenceSequenceAssociation, oldReferenceSeq, referenceSeq);
        eventHub.fireChange(event);
      } else {
        this.referenceSeq = referenceSeq;
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Add/Remove Entity and Effect Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Retrieve a Set of all samples for which this amplicon has been
   * sequenced.
   * 
   * @return all Samples to which this amplicon has been added.
   */
  public final Set<Sample> getSamples() {
    return getAmpliconProject().getAmpliconToSampleAmpliconTuple().getSamples(this);
  }

  /**
   * Retrieve the number of samples to which this amplicon has been
   * added.
   * 
   * @return the number of samples for which this amplicon has been
   * sequenced.
   */
  public final int getNumSamples() {
    return getSamples().size();
  }

  /**
   * Associate an amplicon with a Sample, so that this amplicon has
   * been sequenced for the sample.
   * 
   * @param sample the sample to register as containing the Amplicon.
   */
  public final void add(Sample sample) {
    AmpliconProject project = getAmpliconProject();
    SampleAmpliconTuple sampleAmplicon = project.makeSampleAmpliconTuple();
    sampleAmplicon.setAssociation(sample, this);
    project.add(sampleAmplicon);		  
  }

  /**
   * Dissociate an amplicon from a Sample, so that this amplicon is no
   * longer associated with this sample.
   * 
   * @param s the sample with which the amplicon has been registered.
   * @return true if successful.
   */
  public final boolean remove(Sample s) {
    // Get all SampleAmplicon records for this Amplicon
    Set<SampleAmpliconTuple> tuples =
        getAmpliconProject().getAmpliconToSampleAmpliconTuple().getSampleAmpliconTuples(this);
    boolean removed = false;

    // Go through all SampleAmplicon records
    for (SampleAmpliconTuple sa : tuples) {
      // Identity comparison. Only the first tuple for this sample is removed, even if others
      // exist.
      if (sa.getSample() == s) {    // Delete the association for this sample
        getAmpliconProject().remove(sa);
        removed = true;
        break;
      }
    }
    return removed;
  }

  private void doAddEffectReferenceSeq() {
    ReferenceSequence refSeq = getReferenceSeq();
    if (refSeq != null) {
      getAmpliconProject().getReferenceToAmplicon().add(refSeq, this);
    }
  }

  private void doRemoveEffectReferenceSeq() {
    ReferenceSequence refSeq = getReferenceSeq();
    if (refSeq != null) {
      getAmpliconProject().getReferenceToAmplicon().remove(refSeq, this);
      // The old coordinates belong to the previous reference, so they are cleared. With a null
      // reference they are kept.
      unsetTargetCoords();    // Change in Reference Sequence, can't keep same start/end pos
    }
  }

  private void doRemoveEffectSampleAmplicon() {
    AmpliconProject ap = getAmpliconProject();
    Set<SampleAmpliconTuple> sampAmps =
        ap.getAmpliconToSampleAmpliconTuple().getSampleAmpliconTuples(this);
    ap.remove(sampAmps);
  }

  private void doRemoveEffectReadDataMuxAmplicon() {
    AmpliconProject ap = getAmpliconProject();
    // Collected first and removed in one call, so the project's tuples are not changed while the
    // muxes are still being walked.
    Set<ReadDataMuxAmpliconTuple> rdmats = new HashSet<ReadDataMuxAmpliconTuple>();
    ReadDataMuxToReadDataMuxAmpliconTuple map = ap.getReadDataMuxToReadDataMuxAmpliconTuple();
    // Remove Amplicon from all ReadDataMux-Amplicons that have it
    for (Mux mux : ap.getMuxes()) {
      for (ReadData readData : mux.getReadDatas()) {
        rdmats.addAll(map.getReadDataMuxAmpliconTuples(readData, mux, this));
      }      
    }
    ap.remove(rdmats);    
  }

  @Override
  public final void doAddEffect() {
    doAddEffectReferenceSeq();
  }

  @Override
  public final String getRemovalConfirmation() {
    String name = getName();
    StringBuffer sb = new StringBuffer("Are you sure you want to remove ");
    if (name == null) {
      sb.append("the Amplicon");
    } else {
      sb.append("Amplicon '");
      sb.append(name);
      sb.append("'");
    }

    sb.append(" from the project?");

    // Add sample info to help people understand cascading delete
    int numSamples = getSamples().size();
    int numMuxes = getMuxes().size();
    // Mux counts are reported only when at least one sample is linked.
    if (numSamples > 0) {
      sb.append("\nThis amplicon is currently associated with ");
      sb.append(numSamples);
      sb.append(numSamples > 1 ? " Samples" : " Sample");
      if (numMuxes > 0) {
        if (numSamples > 0) {
          sb.append(" and ");
        }
        sb.append(numMuxes);
        sb.append(numMuxes > 1 ? " Multiplexers" : " Multiplexer");
      }
      sb.append(".\n");
      if (numSamples + numMuxes > 1) {
        sb.append("Those associations");
      } else {
        sb.append("That association");
      }
      sb.append(" will also be removed with the amplicon.");
    }
    return sb.toString();
  }

  public final String getRemoveAssociationConfirmation() {
    String name = getName();
    StringBuffer sb = new StringBuffer("Are you sure you want to remove the association of ");
    if (name == null) {
      sb.append("the Amplicon");
    } else {
      sb.append("Amplicon '");
      sb.append(name);
      sb.append("'");
    }
    sb.append(" with its current Reference Sequence?");
    return sb.toString();
  }

  /**
   * Does the removal effect of this PDR, including removing any associations
   * to other objects (except, of course, object membership in the project).
   */
  @Override
  public final void doRemoveEffect() {
    // The reference link goes first, which also unsets the target, then sample links, then
    // read-data mux links.
    doRemoveEffectReferenceSeq();
    doRemoveEffectSampleAmplicon();
    doRemoveEffectReadDataMuxAmplicon();
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Information/Statistics Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Return all of the ReadDataGroups to which data for the given sample is
   * associated to this amplicon.
   * 
   * Each ReadDataGroup gets returned only 1x (not 1x per ReadData).
   * 
   * @param sample the sample to find.
   * @return the set of ReadDataGroups which relate to the amplicon + sample.
   */
  public final Set<ReadDataGroup> getReadDataGroupsForSample(Sample sample) {
    Set<ReadDataGroup> rdgs = new HashSet<ReadDataGroup>();
    for (ReadData readData : getReadDatasForSample(sample)) {
      rdgs.add(readData.getReadDataGroup());
    }
    return Collections.unmodifiableSet(rdgs);
  }

  /**
   * Retrieve all of the read data which is associated with a particular
   * sample for this amplicon.
   * 
   * This method retrieves all read data which is associated with a sample
   * either directly, or indirectly (e.g., a multiplexed read data being
   * treated as if it were "associated" with either sample).
   * 
   * @param sample the sample whose read data is to be retrieved.
   * @return a set with the requested data.
   */
  public final Set<ReadData> getReadDatasForSample(Sample sample) {
    AmpliconProject ap = getAmpliconProject();
    Set<ReadData> readDatas =
        new HashSet<ReadData>(ap.getSampleAmpliconToReadDataSampleAmpliconTuple().getReadDatas(
            sample, this));

    // Add all of the read data from all Muxes which have data for this amplicon + are owned
    // by the sample
    for (Mux mux : ap.getSampleToMuxMapTuple().getMuxes(sample)) {
      for (ReadData readData : mux.getReadDatas()) {
        if (mux.getAmplicons(readData).contains(this)) {
          readDatas.add(readData);
        }
      }
    }
    // Combines read data linked directly to sample and amplicon with read data from the sample's
    // muxes that list this amplicon.
    return Collections.unmodifiableSet(readDatas);
  }

  /**
   * Retrieve all Muxes with associations to this Amplicon.
   * 
   * @return the Muxes which have associations to this Amplicon.
   */
  public final Set<Mux> getMuxes() {
    Set<Mux> muxes = new HashSet<Mux>();
    
    // Scans every read data in the project and keeps only the first matching mux per read data.
    for (ReadData readData : getAmpliconProject().getReadDatas()) {
      Mux mux = getMux(readData);
      if (mux != null) {
        muxes.add(mux);
      }
    }
    return Collections.unmodifiableSet(muxes);
  }

  /**
   * Retrieve the Mux, if any, for which this Amplicon is multiplexed in
   * the context of the read data.
   * 
   * @param readData the read data that is being multiplexed.
   * @return the Mux, if any, for which this Amplicon is multiplexed in the context of the read data.
   */
  public final Mux getMux(ReadData readData) {
    // Returns the first mux found, so a second mux carrying this amplicon for the same read data
    // is not reported.
    for (Mux mux : readData.getMuxes()) {
      if (mux.getAmplicons(readData).contains(this)) {
        return mux;
      }
    }
    return null;
  }

  /**
   * Retrieve all of the read data which is associated with a particular
   * sample and read data group, for this amplicon.
   * 
   * This method retrieves all read data which is associated with a sample
   * and read data group either directly, or indirectly (e.g., a multiplexed
   * read data being treated as if it were "associated" with either sample).
   * 
   * @param sample the sample whose read data is to be retrieved.
   * @param rdg the read data group to filter by.
   * @return all of the read data which is associated with a particular sample.
   */
  public final Set<ReadData> getReadDatasForSampleReadDataGroup(Sample sample, ReadDataGroup rdg) {
    Set<ReadData> allReadDatas = getReadDatasForSample(sample);
    Set<ReadData> result = new HashSet<ReadData>();

    // Filter the readdata set by read-data group
    for (ReadData rd : allReadDatas) {
      if (rd.getReadDataGroup() == rdg) {
        result.add(rd);
      }
    }
    return Collections.unmodifiableSet(result);
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Other Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public final void accept(ProjectDataRecordVisitor pdrVisitor) {
    pdrVisitor.visit(this);
  }

  @Override
  public final String getNameBasis() {
    return RESOURCES.getString("PDR_AMPLICON_NAMEBASIS");
  }

  /**
   * Find possible primer matches for this amplicon in the reference
   * sequence.
   * 
   * @return a List of (target start, target end) pairs for each match, or
   * null if a primer or the reference sequence is missing.
   */
  public final List<Pair<Integer, Integer>> findPossiblePrimerMatches() {
    String primer1 = getPrimer1();
    String primer2 = getPrimer2();
    ReferenceSequence refSequence = getReferenceSeq();
    if (primer1 == null || primer2 == null || refSequence == null) {
      return null;
    }

    // The reference is upper-cased but the primers are not, so lower-case primer letters never
    // match.
    String refSeqContents = refSequence.getSequence();
    if (refSeqContents == null) {
      return null;
    }
    String refSeq = refSeqContents.toUpperCase();

    // Get reverse complement sequence for second primer
    String primer2rc = new NucleotideSequence(primer2).reverseComplement().getContents();

    int startPos = refSequence.getStartPos();    
    int primer1Len = primer1.length();
    int primer2rcLen = primer2rc.length();
    // One past the last start offset at which the reverse-complemented primer2 still fits. For
    // example, a length of 100 with a 20-base primer2 gives 81.
    int lastPrimer2Pos = refSeq.length() - primer2rcLen + 1;

    // The primer1's higher bound is the lowest of  (1) lower bound of primer2, (2) reference end
    final int lastPrimer1Pos = lastPrimer2Pos - primer1Len;
    final int minimumInsertLen = 0;
    List<Pair<Integer, Integer>> pairList = new ArrayList<Pair<Integer, Integer>>();

    // Find the target start/end to use in finding primer pairs
    int targetStart = getTargetStart();
    // With a known target start, the step equals the sequence length, so only the one offset just
    // before the target is tested.
    int primer1OffInc = (targetStart == TARGET_COORD_UNSET) ? 1 : refSeq.length();
    int primer1OffStart =
        (targetStart == TARGET_COORD_UNSET) ? 0 : (targetStart - startPos - primer1Len);
    int targetEnd = getTargetEnd();
    // The same rule applies on the primer2 side: a set target end pins primer2 to a single offset.
    int primer2rcOffInc = (targetEnd == TARGET_COORD_UNSET) ? 1 : refSeq.length();

    // If the start of primer1 is < 0, the target is off the sequence, return empty list.
    if (primer1OffStart < 0) {
      return pairList;
    }

    for (int primer1Offset = primer1OffStart; primer1Offset < lastPrimer1Pos;
        primer1Offset += primer1OffInc) {

      // Test if we have a primer1 match, break away if any characters fail
      boolean primer1Match = true;
      int nCount = 0;
      for (int i = 0; i < primer1Len; i++) {

        char refChar = refSeq.charAt(primer1Offset + i);
        char primerChar = primer1.charAt(i);

        // Does either the primer or reference have an 'N' character?
        boolean isNMatch = (primerChar == 'N' || refChar == 'N');
        if (isNMatch) {
          nCount++;
        }

        // Match, if equal or wildcard
        primer1Match = (primerChar == refChar || isNMatch);

        // Break out, if we had a failed match
        if (!primer1Match) {
          break;
        }
      }

      // A match whose N wildcards make up half or more of the primer is rejected. For a 10-base
      // primer, 5 Ns is already too many.
      if (!primer1Match || nCount >= primer1Len / 2.0) {
        continue;
      }

      // Position into primer2 Reverse Complmement is based on whether we know an insert size or not
      int primer2rcOffStart = (targetEnd == TARGET_COORD_UNSET)
          ? primer1Offset + primer1Len + minimumInsertLen
          : targetEnd - startPos + 1;
      // Once primer2 would overlap primer1, later primer1 offsets only make it worse, so the
      // search ends here.
      if (primer1Offset + primer1Len > primer2rcOffStart) {
        return pairList;    // Target is too big, or off the right hand side
      }

      // Try for a primer2 reverse-complement match
      for (int primer2rcOffset = primer2rcOffStart; primer2rcOffset < lastPrimer2Pos;
          primer2rcOffset += primer2rcOffInc) {
        boolean primer2rcMatch = true;
        nCount = 0;

        for (int j = 0; j < primer2rcLen; j++) {

          char refChar = refSeq.charAt(primer2rcOffset + j);
          char primerChar = primer2rc.charAt(j);

          // Does either the primer or reference have an 'N' character?
          boolean isNMatch = (primerChar == 'N' || refChar == 'N');
          if (isNMatch) {
            nCount++;
          }

          // Match, if equal or wildcard
          primer2rcMatch = (primerChar == refChar || isNMatch);

          // Break out, if we had a failed match
          if (!primer2rcMatch) {
            break;
          }
        }

        // Each result is the inclusive span between the primers, in the reference's own
        // coordinates.
        if (primer2rcMatch && nCount < primer2rcLen / 2.0) {
          pairList.add(new PairImpl<Integer, Integer>(
              startPos + primer1Offset + primer1Len, // 5' end
              startPos + primer2rcOffset - 1));    // 3' end
        }
      }
    }
    return pairList;
  }

  @Override
  public final Amplicon duplicate() {
    AmpliconProject ap = getAmpliconProject();
    Amplicon newAmplicon = ap.makeAmplicon();
    // The reference is set before the target coordinates, because changing the reference on an
    // active record would clear them.
    newAmplicon.setReferenceSeq(getReferenceSeq());
    newAmplicon.setAnnotation(getAnnotation());
    newAmplicon.setPrimer1(getPrimer1());
    newAmplicon.setPrimer2(getPrimer2());
    newAmplicon.setTargetStart(getTargetStart());
    newAmplicon.setTargetEnd(getTargetEnd());
    // A unique copy name is generated because the index expects names to be unique.
    newAmplicon.setName(ap.generateUniqueCopyName(this));
    ap.add(newAmplicon);
    return newAmplicon;
  }

  @Override
  public final boolean isValidForComputation() {
    // The target must be set on both ends, strictly increasing, and lie within the reference, and
    // both primers must be non-empty.
    return getReferenceSeq() != null
        && getReferenceSeq().isValidForComputation()
        && (getTargetStart() != TARGET_COORD_UNSET)
        && (getTargetEnd() != TARGET_COORD_UNSET)
        && getTargetStart() < getTargetEnd()
        && getReferenceSeq().hasTargetRange(getTargetStart(), getTargetEnd())
        && getPrimer1() != null && getPrimer1().length() > 0
        && getPrimer2() != null && getPrimer2().length() > 0;
  }

  /************************* THESE SHOULD BE IN A BUILDER ***********************/

  /**
   * Generate a set of random amplicons for a project, for
   * numRef reference sequences, and numAmpPerRef amplicons per reference.
   */
  public static Amplicon[] generateRandom(AmpliconProject aProj, int numRef, int numAmpPerRef) {

    Amplicon[] amps = new Amplicon[numRef * numAmpPerRef];
    int ampCount = 0;    

    // Generate a ref
    for (int r = 0; r < numRef; r++) {
      // Generate a reference sequence
      ReferenceSequence currRef = ReferenceSequence.generateRandom(aProj);

      // Create n number of amplicons
      for (int ampIndex = 0; ampIndex < numAmpPerRef; ampIndex++) {
        amps[ampCount] = generateRandom(aProj, currRef);
        ampCount++;
      }
    }

    return amps;
  }

  /**
   * Generate random data for an amplicon in the specified project, on
   * the given reference sequence.
   */
  public static Amplicon generateRandom(AmpliconProject aProj, ReferenceSequence refSeq) {
    Amplicon newAmp = aProj.makeAmplicon();
    newAmp.setReferenceSeq(refSeq    );

    /* With 25% probability, give the reference sequence
       an artificial start position */
    int randstart = 1;
    double threshold = 0.25;
    // This changes the start position of the shared reference itself, which affects every amplicon
    // on it.
    if (Math.random() < threshold) {
      int range = 20;
      // Start positions run from 1 to 21.
      randstart = (1 + (Math.round(Math.round(Math.random() * range))));
      refSeq.setStartPos(randstart);
    }

    // Setup basic information
    newAmp.setName("Amplicon" + newAmp.getRecordId());

    // Use ramdom to base primer length, amplicon start, amplicon end
    Random rand = new Random();
    int lowerBound = 10;
    int primerLen1 = lowerBound + rand.nextInt(20);
    int primerLen2 = lowerBound + rand.nextInt(20);

    // Generate the insert
    String refSequence = refSeq.getSequence();
    int seqLen = refSequence.length();
    int insertLenMax = seqLen - primerLen1 - primerLen2;
    // Throws if the reference is not longer than the two primers combined, since nextInt needs a
    // positive bound.
    int insertLen = rand.nextInt(insertLenMax);

    // Get coordinates based on inserlen
    int primer1Start = 1 + rand.nextInt(seqLen - insertLen - primerLen1 - primerLen2);
    int targetStart = primer1Start + primerLen1;
    int targetEnd = targetStart + insertLen - 1;    // Inclusive coordinate
    int primer2Start = targetEnd + 1;
    String primer1Seq = refSequence.substring(primer1Start - 1, primer1Start + primerLen1 - 1);
    String primer2SeqBasis = refSequence.substring(primer2Start - 1, primer2Start + primerLen2 - 1);

    NucleotideSequence primer2NucSeqBasis = new NucleotideSequence(primer2SeqBasis);
    // Primer2 is stored as the reverse complement of the bases that follow the target, matching
    // how the search reverses it.
    String primer2Seq = primer2NucSeqBasis.reverseComplement().getContents();
    newAmp.setAnnotation("Amplifies " + refSeq.getName() + " from " + targetStart + " to " + targetEnd);
    newAmp.setPrimer1(primer1Seq);
    newAmp.setPrimer2(primer2Seq);

    // Mostly they should be unset
    if (rand.nextFloat() < 0.3f) {
      // The target is shifted by the random start so it lines up with the reference's coordinates.
      newAmp.setTargetStart(targetStart + randstart - 1);
      newAmp.setTargetEnd(targetEnd + randstart - 1);
    }

    aProj.add(newAmp);
    return newAmp;
  }
}
