/*
 * Models a multiplexer in an amplicon project: its design (encoding plus chemistry), its Primer 1
 * and Primer 2 MID sets, and the mapping from MIDs to Samples. None of this is held in fields
 * apart from name, annotation and design; MID sets, mappings and read-data links live as tuples in
 * the owning AmpliconProject and are read and written through its indexes. Each setter fires a
 * change event on the project's event hub after updating state. Changing the encoding first drops
 * all mappings and prunes MID sets the new encoding cannot use, so mappings should be applied only
 * after encoding and MIDs are set.
 */
package com.melsato.amplicons.project;

import com.melsato.amplicons.project.MuxDesign.MuxDesignChemistry;
import com.melsato.amplicons.project.MuxDesign.MuxDesignEncoding;
import com.melsato.amplicons.project.backindex.MuxMIDsToMuxMapTuple;
import com.melsato.amplicons.project.visitors.ProjectDataRecordVisitor;
import com.melsato.observer.EventHubAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Persists("Mux")
public class Mux extends ProjectDataRecord implements PrimaryProjectDataRecord, ComputationElement
{
	/**
	 * Used to report unrecognized encodings or chemistries and mapping requests made in the wrong
	 * encoding mode.
	 */
	private final Log log = LogFactory.getLog(this.getClass());
	/**
	 * Supplies the localized name basis returned by getNameBasis.
	 */
	private final Resources resources = ResourceFactory.get(this.getClass());
	
	@Persists
	private String name;
	@Persists
	private String annotation;
	
	/**
	 * Null until an encoding or chemistry is first set; encoding and chemistry getters return null
	 * while it is null.
	 */
	@Persists
	private MuxDesign muxDesign;
	
	public Mux(AmpliconProject project, String recId)
	{
		super(project, recId);
	}
	
	/**
	 * Passes a null record id to the main constructor.
	 */
	public Mux(AmpliconProject project)
	{
		this(project, (String)null);
	}	

	@Override
	public final String getAnnotation()
	{
		return this.annotation;
	}
	
	@Override
	public final ProjectDataRecordType getType()
	{
		return ProjectDataRecordType.PdrMux;
	}
	
	/**
	 * Stores the new value before firing, so listeners receive both the old and the new
	 * annotation.
	 */
	public final void setAnnotation(String annotation)
	{
		String oldAnnotation = this.annotation;
		this.annotation = annotation;
		EventHubAdapter<AmpliconProject> eventHub = this.getAmpliconProject().getEventHub();
    	eventHub.fireChange(eventHub.createChange(this, ProjectProperty.ProjectDataRecordAnnotation, oldAnnotation, annotation));
	}
	
	@Override
	public final String getName()
	{
		return this.name;
	}

	/**
	 * Same pattern as setAnnotation: assign first, then fire a name change carrying old and new
	 * values.
	 */
	@Override
	public final void setName(String name)
	{
		String oldName = this.name;
		this.name = name;
		EventHubAdapter<AmpliconProject> eventHub = this.getAmpliconProject().getEventHub();
    	eventHub.fireChange(eventHub.createChange(this, ProjectProperty.ProjectDataRecordName, oldName, name));
	}
	
	@Override
	public final Mux duplicate()
	{
		// Create a new Mux, set up a basic name, then copy over the remaining properties.
		AmpliconProject ap = this.getAmpliconProject();
		Mux newMux = ap.makeMux();
		newMux.setName(ap.generateUniqueCopyName(this));
		newMux.setAnnotation(this.getAnnotation());
		
		// Encoding is set before anything else because setting it clears MID sets the encoding
		// cannot use, and applyMuxMapTriplets skips any triplet that does not fit the encoding.
		// Chemistry follows, replacing the AMPLICON default chosen when the design is first
		// created.
		newMux.setMuxDesignEncoding(this.getMuxDesignEncoding());
		newMux.setMuxDesignChemistry(this.getMuxDesignChemistry());
		newMux.setMID1Sequences(this.getMID1Sequences());  // Getting the sequences & names..
		newMux.setMID2Sequences(this.getMID2Sequences());
		// Mappings come last, once encoding and both MID sets are in place on the copy.
		newMux.applyMuxMapTriplets(this.getMuxMapTriplets());  // Now the Sample mapping info
		this.getAmpliconProject().add(newMux);
		return newMux;
	}
	
	@Override
	public final void accept(ProjectDataRecordVisitor pdrVisitor)
	{
		pdrVisitor.visit(this);
	}
	
	
	//  --  Custom MID Error parameters/settings
	public final int getReadMaxForwardError(ReadData rd)
	{
		// Use the project-wide custom value if set, otherwise the default
		AmpliconProject ap = this.getAmpliconProject();
		Integer custom = ap.getCustomMaxMIDForwardError();
		int defaultMaxErr = 3;
		return custom != null ? custom.intValue() : defaultMaxErr;
	}
	
	/**
	 * Uses the project-wide custom limit when set; otherwise the limit is 4.
	 */
	public final int getReadMaxReverseError(ReadData rd)
	{
		AmpliconProject ap = this.getAmpliconProject();
		Integer custom = ap.getCustomMaxMIDReverseError();
		int defaultMaxErr = 4;
		return custom != null ? custom.intValue() : defaultMaxErr;
	}

	/**
	 * Uses the project-wide custom limit when set; otherwise the limit is 3.
	 */
	public final int getReadMaxReasonableError(ReadData rd)
	{
		AmpliconProject ap = this.getAmpliconProject();
		Integer custom = ap.getCustomMaxMIDReasonableError();
		int defaultMaxErr = 3;
		return custom != null ? custom.intValue() : defaultMaxErr;
	}

	public final Set<ReadData> getReadDatas()
	{
    	// Looks up the read data files linked to this mux through the project's mux-to-ReadDataMux
    	// index.
    	return this.getAmpliconProject().getMuxToReadDataMuxTuple().getReadDatas(this);
	}

	
	public final Set<Amplicon> getAmplicons(ReadData readData)
	{
		// Returns the amplicons the project links to this mux for the given read data.
		return this.getAmpliconProject().getReadDataMuxToReadDataMuxAmpliconTuple().getAmplicons(readData, this);
	}
	
	@Override
	public final String getRemovalConfirmation()
	{
		// Builds the removal prompt. For a mux named M1 with 2 read data files the text reads "Are
		// you sure you want to remove Multiplexer 'M1' from the project?", then "This multiplexer
		// is currently associated with 2 Read Data Files." and "Those associations will also be
		// removed with the multiplexer." With no read data only the first sentence appears.
		final String muxName = this.getName();

		final StringBuffer sb = new StringBuffer("Are you sure you want to remove ");
		if(muxName == null) {
			sb.append("the Multiplexer");
		} else {
			sb.append("Multiplexer '");
			sb.append(muxName);
			sb.append("'");
		}
		sb.append(" from the project?");
		
		int numReadDatas = this.getReadDatas().size();
		if(numReadDatas > 0) {
			sb.append("\nThis multiplexer is currently associated with");
			if(numReadDatas > 0) {
				sb.append(' ');
				sb.append(numReadDatas);
				sb.append(" Read Data ");
				sb.append((numReadDatas > 1) ? "Files" : "File");
			}
			sb.append(".\n");
			if(numReadDatas > 1)
				sb.append("Those associations");
			else
				sb.append("That association");
			sb.append(" will also be removed with the multiplexer."); 
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds the prompt for unlinking a Sample from this mux. A null sample or mux name is
	 * replaced by the generic "the Sample" or "the Multiplexer".
	 */
	public final String getRemoveAssociationConfirmation(Sample sample)
	{
		final String sampleName = sample.getName();
		final String muxName = this.getName();

		final StringBuffer sb = new StringBuffer("Are you sure you want to remove the association between ");
		if(sampleName == null) {
			sb.append("the Sample");
		} else {
			sb.append("Sample '");
			sb.append(sampleName);
			sb.append("'");
		}
		
		sb.append(" and ");
		
		if(muxName == null) {
			sb.append("the Multiplexer");
		} else {
			sb.append("Multiplexer '");
			sb.append(muxName);
			sb.append("'");
		}
		sb.append("?");
		
		int numReadDatas = this.getReadDatas().size();
		// The read data note is added only when more than one file is linked; with exactly one,
		// the prompt ends at the question mark.
		if(numReadDatas > 1) {
			sb.append("\nThis multiplexer is currently associated with " + numReadDatas + " Read Data Files.");
			sb.append("The Sample will be removed in the context of those Read Data Files as well.");
		}
		
		return sb.toString();
	}

	/**
	 * Structure is torn down first: clearing the encoding removes all mappings and empties both
	 * MID sets before the read data links are removed.
	 */
	@Override
	public final void doRemoveEffect()
	{
		doRemoveEffectMuxStructure();
		doRemoveEffectMuxReadData();
	}
	
	public final void doRemoveEffectMuxStructure()
	{
	    // Setting a null encoding while a design exists makes setMuxDesignEncoding remove mappings
	    // and empty both MID sets.
	    this.setMuxDesignEncoding(null);
	}

	public final void doRemoveEffectMuxReadData()
	{
		AmpliconProject ap = this.getAmpliconProject();
		// The tuples are copied into a new set before being handed to the project for removal, so
		// the removal does not work on the index's own collection.
		final Set<ReadDataMuxTuple> tuples = new HashSet(ap.getMuxToReadDataMuxTuple().getReadDataMuxTuples(this));
    	ap.remove(tuples);
	}

	@Override
	public final String getNameBasis()
	{
		return resources.getString("PDR_MUX_NAMEBASIS");
	}
	
	/**
	 * Short-circuits, so MID checks run only when the design check passes.
	 */
	@Override
	public final boolean isValidForComputation()
	{
		// Make sure the Mux Design is valid and
		// all included MIDs are valid for its encoding.
		return isDesignValidForComputation()
			&& isMIDDomainValidForComputation();
	}
	
	/**
	 * Returns false when either the encoding or the chemistry is missing, which covers a mux whose
	 * design has never been set.
	 */
	private boolean isDesignValidForComputation()
	{
		MuxDesignEncoding encoding = this.getMuxDesignEncoding();
		MuxDesignChemistry chemistry = this.getMuxDesignChemistry(); 
		if(encoding == null || chemistry == null) {
			return false;
		}
		boolean valid = false;
		switch(encoding)
		{
			case BOTH:
			case EITHER:
			case PRIMER1:
			case PRIMER2:
				valid = true;
				break;
			default:
				{
					log.error("Unrecognized encoding" + encoding);
					valid = false;
				}
		}
		switch(chemistry)
		{
			case ADAPTOR:
			case AMPLICON:
				valid = true;
				break;
			default:
				{
					log.error("Unrecognized chemistry" + chemistry);
					valid = false;
				}
		}
		return valid;
	}
	
	/**
	 * An exact duplicate of a MID already in the set yields no message, so adding the same MID
	 * twice is silent.
	 */
	private String getIncompatibilityAddMidMessageCommon(MIDSequence mid, Collection<MIDSequence> mids, String midLabel)
	{
		if(mids.contains(mid))  // Should catch the case where they try to add the same one redundantly;
			return null; 		// Not really any good reason to tell the user

		return getIncompatibilityAddMidMessageCommonHelper(mid, mids, midLabel);
	}
	
	/**
	 * Returns the message for the first MID in iteration order that conflicts, or null when none
	 * does. Entries with null or empty sequences are skipped. A length mismatch is tested before
	 * an equal sequence: with existing "ACGT" (length 4) and new "ACGTA" (length 5) the message
	 * reports lengths 4 and 5. The MID Group clause appears only when a group is set.
	 */
	private String getIncompatibilityAddMidMessageCommonHelper(MIDSequence mid, Collection<MIDSequence> mids, String midLabel) 
	{
		String result = null;
		final String midSequence = mid.getSequence();
		final int midLength = midSequence.length();

		for(MIDSequence midi : mids) 
		{
			final String midiSequence = midi.getSequence();
			if(midiSequence == null || midiSequence.length() == 0) {
				continue;
			}
			
			if(midiSequence.length() != midLength) {
				StringBuilder msg = new StringBuilder();
				msg.append("A ");		msg.append(midLabel);
				msg.append(" ('");   	msg.append(midi.getName()); msg.append(midi.getMIDGroup() == null ? "" : "' of MID Group '" + midi.getMIDGroup().getName());
				msg.append("') of multiplexer '");   	msg.append(this.getName());
				msg.append("' has a different sequence length ("); msg.append(midiSequence.length());
				msg.append(") than '"); msg.append(mid.getName()); msg.append(mid.getMIDGroup() == null ? "" : "' of MID Group '" + mid.getMIDGroup().getName());
				msg.append("' (" + midLength + ").");
				result = msg.toString();
				break;
			}
			
			if(midiSequence.equals(midSequence)) {
				StringBuilder msg = new StringBuilder();
				msg.append("A ");		msg.append(midLabel);
				msg.append(" ('");   	msg.append(midi.getName()); msg.append(midi.getMIDGroup() == null ? "" : "' of MID Group '" + midi.getMIDGroup().getName());
				msg.append("') of multiplexer '");   	msg.append(this.getName());
				msg.append("' already has the same sequence (");	msg.append(midSequence);
				msg.append(") as '"); msg.append(mid.getName()); msg.append(mid.getMIDGroup() == null ? "" : "' of MID Group '" + mid.getMIDGroup().getName());
				msg.append("'.");
				result = msg.toString();
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns null when the candidate MID has no sequence, when it is already in the Primer 1 set,
	 * or when no conflict is found; otherwise a user-facing explanation.
	 */
	public final String getIncompatibilityAddMid1Message(MIDSequence mid)
	{
		final String midSequence = mid.getSequence();
		if(midSequence == null || midSequence.length() == 0) {
			return null;
		}
		
		return getIncompatibilityAddMidMessageCommon(mid, this.getMID1Sequences(), "Primer 1 MID");
	}
	
	/**
	 * Same checks as the Primer 1 variant, against the Primer 2 set and with the "Primer 2 MID"
	 * label.
	 */
	public final String getIncompatibilityAddMid2Message(MIDSequence mid)
	{
		final String midSequence = mid.getSequence();
		if(midSequence == null || midSequence.length() == 0) {
			return null;
		}
		return getIncompatibilityAddMidMessageCommon(mid, this.getMID2Sequences(), "Primer 2 MID");
	}
	
	/**
	 * Fails on an empty collection, on any MID invalid for computation, on duplicate sequences, or
	 * on unequal lengths. For example {"ACGT", "TTGA"} passes, {"ACGT", "ACGT"} fails on the
	 * duplicate, and {"ACGT", "ACG"} fails on length.
	 */
	private boolean isMIDCollectionValidForComputation(Collection<MIDSequence> mids)
	{
		// Require >= 1 MID
		if(mids.size() == 0) {
			return false;
		}
		
		// Require each MID is valid for computation,
		// that all MID sequences are unique, and
		// that they all have the same length.
		int groupMidLength = -1;
		Set<String> midSeqs = new HashSet();
		for(MIDSequence mid : mids) {
			if(!mid.isValidForComputation()) {
				return false;
			}
			
			String thisMidSequence = mid.getSequence();
			if(!midSeqs.add(thisMidSequence)) {
				return false;
			}
			
			int thisMidLength = thisMidSequence.length();
			// The first MID fixes the length every later MID is compared against.
			if(groupMidLength == -1) {
				groupMidLength = thisMidLength;
			}			
			if(thisMidLength != groupMidLength) {
				return false;
			}
		}
		
		// All ok
		return true;
	}
	
	/**
	 * BOTH and EITHER need valid, non-empty Primer 1 and Primer 2 sets; PRIMER1 and PRIMER2 need
	 * their own set valid and the other set empty.
	 */
	private boolean isMIDDomainValidForComputation()
	{
		// Validate that the Mux Design  is valid first.
		if(!isDesignValidForComputation()) {
			return false;
		}
		
		// Validate that MIDs in the domain, depending on their encoding, 
		// are valid and properly declared.
		boolean valid = false;
		MuxDesignEncoding encoding = this.getMuxDesignEncoding();
		// The design check above guarantees a non-null encoding, so this switch does not see null.
		switch(encoding)
		{
			case BOTH:
			case EITHER:
				{
					valid = isMIDCollectionValidForComputation(this.getMID1Sequences())
							&& isMIDCollectionValidForComputation(this.getMID2Sequences());
				}
				break;
				
			case PRIMER1:
				{
					valid = this.isMIDCollectionValidForComputation(this.getMID1Sequences())
							&& this.getMID2Sequences().size() == 0;
				}
				break;
				
			case PRIMER2:
				{
					valid = this.isMIDCollectionValidForComputation(this.getMID2Sequences())
							&& this.getMID1Sequences().size() == 0;
				}
				break;
				
			default:
				{
					log.error("Unrecognized encoding" + encoding);
					valid = false;
				}
				break;
		}
		return valid;
	}
	
	public final MuxDesign getMuxDesign()
	{
		return this.muxDesign;
	}
	
	/**
	 * Replaces the whole design object and fires a MuxDesign change carrying the previous design.
	 */
	public final void setMuxDesign(MuxDesign muxDesign)
	{
		MuxDesign oldDesign = this.muxDesign;
		this.muxDesign = muxDesign;
		EventHubAdapter<AmpliconProject> eventHub = this.getAmpliconProject().getEventHub();
		eventHub.fireChange(eventHub.createChange(this, ProjectProperty.MuxDesign, oldDesign, muxDesign));
	}    

	/**
	 * Acts only when the encoding really changes, or when null is given while a design exists;
	 * setting the current encoding again does nothing.
	 */
	public final void setMuxDesignEncoding(MuxDesignEncoding muxDesignEncoding)
	{
        Set<MIDSequence> emptyMIDs = Collections.emptySet();
        
		boolean doUpdate = false;
		final MuxDesignEncoding oldEncoding = this.getMuxDesignEncoding();
		if(muxDesignEncoding == null) {
			doUpdate = this.muxDesign != null;
		} else { 
			doUpdate = !muxDesignEncoding.equals(oldEncoding);
		}

		
		if(doUpdate)
		{
			// If any MUX Mappings, and following change, they would be invalid,
			// remove those entries.   Otherwise, will have Samples pointing to
			// UIDs which aren't in the MUX domain
			removeMappings();

			// Clear the MID associations that the new encoding can't use.
			if(muxDesignEncoding == null) {
				// Effectively, "removing" the Mux to MID1 and Mux to MID2
				// associations
				this.setMID1Sequences(emptyMIDs);
				this.setMID2Sequences(emptyMIDs);
			} 
			else if(muxDesignEncoding.equals(MuxDesignEncoding.PRIMER1)) {
				this.setMID2Sequences(emptyMIDs);
			}
			else if(muxDesignEncoding.equals(MuxDesignEncoding.PRIMER2)) { 
				this.setMID1Sequences(emptyMIDs);
			}
			else if(muxDesignEncoding.equals(MuxDesignEncoding.EITHER)) {
				if(getMID1Sequences().size() != getMID2Sequences().size()) {
					this.setMID1Sequences(emptyMIDs);
					this.setMID2Sequences(emptyMIDs);
				}
			}
			// A mux with no design yet gets the AMPLICON chemistry; otherwise the existing
			// chemistry is carried over into the new design.
			this.setMuxDesign(MuxDesign.getWithEncoding(this.getAmpliconProject(), muxDesignEncoding, this.muxDesign == null ?
					                                                                                 MuxDesignChemistry.AMPLICON : 
				                                                                                     this.getMuxDesignChemistry()));
		}
	}
	 
	/**
	 * Acts only on a real change, or on null while a design exists; the current encoding is
	 * carried into the new design.
	 */
	public final void setMuxDesignChemistry(MuxDesignChemistry muxDesignChemistry)
	{
		final MuxDesignChemistry oldChemistry = this.getMuxDesignChemistry();
		boolean doUpdate = false;
		if(muxDesignChemistry == null) {
			doUpdate = this.muxDesign != null;
		} else {
			doUpdate = !muxDesignChemistry.equals(oldChemistry);
		}
		
		if(doUpdate)
		{
			this.setMuxDesign(MuxDesign.getWithEncoding(this.getAmpliconProject(), this.getMuxDesignEncoding(), muxDesignChemistry));
		}
	}
	
	/**
	 * Null when no design has been set, as is getMuxDesignChemistry below.
	 */
	public final MuxDesignEncoding getMuxDesignEncoding()
	{
		MuxDesign md = this.getMuxDesign();
		return md == null ? null : md.getEncoding();
	}
	
	public final MuxDesignChemistry getMuxDesignChemistry()
	{
		MuxDesign md = this.getMuxDesign();
		return md == null ? null : md.getChemistry();
	}
	
	public final Set<MIDSequence> getMID1Sequences()
	{
    	// Read from the project's mux-to-MID1 index.
    	return this.getAmpliconProject().getMuxToMuxMID1Tuple().getMID1s(this);
	}
	
	public final Set<MIDSequence> getMID2Sequences()
	{
    	return this.getAmpliconProject().getMuxToMuxMID2Tuple().getUID2s(this);
	}

	/**
	 * Queries the mux-to-map index with the Primer 2 slot left null and reports whether it finds
	 * any Sample.
	 */
	public final boolean isMID1SequenceUsedForSample(MIDSequence uid1) 
	{
		final Set<Sample> samples = this.getAmpliconProject().getMuxToMuxMapTuple().getSamples(this, uid1, null);
		return samples.size() > 0;
	}
	
	public final boolean isMID2SequenceUsedForSample(MIDSequence uid2) 
	{
		final Set<Sample> samples = this.getAmpliconProject().getMuxToMuxMapTuple().getSamples(this, null, uid2);
		return samples.size() > 0;
	}
	
	/**
	 * Works on a copy and goes through setMID1Sequences so tuples are created and a change event
	 * fires; an MID already present causes no event.
	 */
	public final void addMID1Sequence(MIDSequence uidSequence)
	{
		Collection<MIDSequence> uid1Sequences = this.getMID1Sequences();
		if(!uid1Sequences.contains(uidSequence))
		{
			Collection<MIDSequence> newCopy = new HashSet(uid1Sequences);
			newCopy.add(uidSequence);
			this.setMID1Sequences(newCopy);
		}
	}
	
	/**
	 * Only acts when the MID is present; the copy without it is passed to setMID1Sequences, which
	 * removes the matching tuple.
	 */
	public final void removeMID1Sequence(MIDSequence uidSequence)
	{
		Collection<MIDSequence> uid1Sequences = this.getMID1Sequences();
		if(uid1Sequences.contains(uidSequence))
		{
			Collection<MIDSequence> newCopy = new HashSet(uid1Sequences);
			newCopy.remove(uidSequence);
			this.setMID1Sequences(newCopy);
		}
	}
	
	/**
	 * Primer 2 counterpart of addMID1Sequence; a MID already in the set is ignored.
	 */
	public final void addMID2Sequence(MIDSequence uidSequence)
	{
		Collection<MIDSequence> uid2Sequences = this.getMID2Sequences();
		if(!uid2Sequences.contains(uidSequence))
		{
			Collection<MIDSequence> newCopy = new HashSet(uid2Sequences);
			newCopy.add(uidSequence);
			this.setMID2Sequences(newCopy);
		}
	}
	
	/**
	 * Primer 2 counterpart of removeMID1Sequence.
	 */
	public final void removeMID2Sequence(MIDSequence uidSequence)
	{
		Collection<MIDSequence> uid2Sequences = this.getMID2Sequences();
		if(uid2Sequences.contains(uidSequence))
		{
			Collection<MIDSequence> newCopy = new HashSet(uid2Sequences);
			newCopy.remove(uidSequence);
			this.setMID2Sequences(newCopy);
		}
	}
	
	/**
	 * Applies the difference between current and requested sets. With current {A, B} and requested
	 * {B, C}, C gets a new tuple, A's tuple is removed, and B is untouched. Mappings are not
	 * changed here.
	 */
	public final void setMID1Sequences(Collection<MIDSequence> uid1Sequences)
	{
		// Get the current UIDS, figure out which are new and which
		// have been removed.
    	Set<MIDSequence> currentUIDs = this.getMID1Sequences();
    	Set<MIDSequence> createUIDS = new HashSet(uid1Sequences);
    	createUIDS.removeAll(currentUIDs);
    	Set<MIDSequence> removeUIDS = new HashSet(currentUIDs);
    	removeUIDS.removeAll(uid1Sequences);
    	
    	AmpliconProject ap = this.getAmpliconProject();
    	
    	// Remove any UIDs no longer associated
    	Collection<MuxMID1Tuple> muts = new ArrayList(ap.getMuxToMuxMID1Tuple().getMuxMID1Tuples(this));
    	for(MuxMID1Tuple mut : muts)
    	{
    		MIDSequence uid = mut.getMID();
    		if(removeUIDS.contains(uid))
    			ap.remove(mut);
    	}
		// Add any new UIDs not already associated
    	
		for(MIDSequence uid :  createUIDS)
		{
			MuxMID1Tuple mut = ap.makeMuxMID1Tuple();
			mut.setAssociation(this, uid);
			ap.add(mut);
		}
		
		EventHubAdapter<AmpliconProject> eventHub = this.getAmpliconProject().getEventHub();
		// The event carries the set read before the update and the requested collection, not the
		// new index contents.
		eventHub.fireChange(eventHub.createChange(this, ProjectProperty.MuxMID1, currentUIDs, uid1Sequences));
	}
	
	/**
	 * Primer 2 counterpart of setMID1Sequences, with the same add/remove diff and change event.
	 */
	public final void setMID2Sequences(Collection<MIDSequence> uid2Sequences)
	{
		// Get the current UIDS, figure out which are new and which
		// have been removed.
    	Set<MIDSequence> currentUIDs = this.getMID2Sequences();
    	Set<MIDSequence> createUIDS = new HashSet(uid2Sequences);
    	createUIDS.removeAll(currentUIDs);
    	Set<MIDSequence> removeUIDS = new HashSet(currentUIDs);
    	removeUIDS.removeAll(uid2Sequences);
    	
    	AmpliconProject ap = this.getAmpliconProject();
    	
		// Remove any UIDs no longer associated
    	Collection<MuxMID2Tuple> muts = new ArrayList(ap.getMuxToMuxMID2Tuple().getMuxUID2Tuples(this));
    	for(MuxMID2Tuple mut : muts)
    	{
    		MIDSequence uid = mut.getMID();
    		if(removeUIDS.contains(uid))
    			ap.remove(mut);
    	}
		// Add any new UIDs not already associated
		for(MIDSequence uid :  createUIDS)
		{
			MuxMID2Tuple mut = ap.makeMuxMID2Tuple();
			mut.setAssociation(this, uid);
			ap.add(mut);
		}

		EventHubAdapter<AmpliconProject> eventHub = this.getAmpliconProject().getEventHub();
		eventHub.fireChange(eventHub.createChange(this, ProjectProperty.MuxMID2, currentUIDs, uid2Sequences));
	}
	
	/**
	 * Rejected in PRIMER2 and BOTH modes; otherwise looks up the tuple keyed by this mux, the MID
	 * in the Primer 1 slot and a null Primer 2 slot.
	 */
	public final Sample getMID1Mapping(MIDSequence uid)
	{
		if(this.getMuxDesignEncoding() == MuxDesignEncoding.PRIMER2 || this.getMuxDesignEncoding() == MuxDesignEncoding.BOTH) {
			log.error("requested getUID1Mapping in wrong encoding mode");
			return null;
		}
		final MuxMapTuple tuple=  this.getAmpliconProject().getMuxMIDsToMuxMapTuple().getMuxMapTuple(this, uid, null);
		return tuple == null ? null : tuple.getSample(); 
	}

	/**
	 * Rejected in PRIMER1 and BOTH modes; the MID is looked up in the Primer 2 slot with the
	 * Primer 1 slot null.
	 */
	public final Sample getMID2Mapping(MIDSequence uid)
	{
		if(this.getMuxDesignEncoding() == MuxDesignEncoding.PRIMER1 || this.getMuxDesignEncoding() == MuxDesignEncoding.BOTH) {
			log.error("requested getUID2Mapping in wrong encoding mode");
			return null;
		}
		final MuxMapTuple tuple=  this.getAmpliconProject().getMuxMIDsToMuxMapTuple().getMuxMapTuple(this, null, uid);
		return tuple == null ? null : tuple.getSample();
	}

	/**
	 * Only single-primer encodings are handled; EITHER, BOTH and null log an error and return
	 * null.
	 */
	public final Sample getMIDMapping(MIDSequence uid)
	{
		MuxDesignEncoding encoding = this.getMuxDesignEncoding();
		if(encoding == MuxDesignEncoding.PRIMER1) {
			return this.getMID1Mapping(uid);
		}
		else if(encoding == MuxDesignEncoding.PRIMER2) {
			return this.getMID2Mapping(uid);
		} else {
			log.error("requested getUIDMapping in wrong encoding mode=" + encoding);
			return null;
		}
	}
	
	/**
	 * Only BOTH is accepted, with the pair as the lookup key.
	 */
	public final Sample getMIDPairMapping(MIDSequence uid1, MIDSequence uid2)
	{
		if(this.getMuxDesignEncoding() != MuxDesignEncoding.BOTH) {
			log.error("requested getUIDPairMapping in wrong encoding mode");
			return null;
		}
		
		MuxMapTuple tuple=  this.getAmpliconProject().getMuxMIDsToMuxMapTuple().getMuxMapTuple(this, uid1, uid2);
		return tuple == null ? null : tuple.getSample();
	}

	public final void removeMappings()
	{
    	// Copies the mapping tuples before asking the project to remove them.
    	Collection<MuxMapTuple> tuples = new ArrayList(this.getAmpliconProject().getMuxToMuxMapTuple().getMuxMapTuples(this));
    	this.getAmpliconProject().remove(tuples);
	}
	
	private void setMID2Mapping(MIDSequence uid2, Sample sample)
	{
		setMIDPairMapping(null, uid2, sample);
	}
	
	private void setMID1Mapping(MIDSequence uid1, Sample sample)
	{
		setMIDPairMapping(uid1, null, sample);
	}

	/**
	 * When no tuple exists for the key, every amplicon linked to this mux through its read data is
	 * added to the Sample unless already present, the MIDs are added to this mux's sets, and a new
	 * map tuple is registered. When a tuple exists, the amplicons are added the same way and the
	 * tuple is pointed at the new Sample.
	 */
	private void setMIDPairMapping(MIDSequence uid1, MIDSequence uid2, Sample sample)
	{
    	AmpliconProject ap = this.getAmpliconProject();
		MuxMIDsToMuxMapTuple map = ap.getMuxMIDsToMuxMapTuple();
		MuxMapTuple tuple = map.getMuxMapTuple(this, uid1, uid2);
		if(sample == null) {
			log.error("Attempting to set sample to null for mux " + this + " uid2 " + uid2);
		}
		if(tuple == null) {
			for(ReadData readData : this.getReadDatas())
			{
        		for(Amplicon amplicon : this.getAmplicons(readData))
        		{
        			if(!sample.getAmplicons().contains(amplicon))  // Avoid adding the same amplicon to the sample twice
        				sample.add(amplicon);
        		}
        	}
			
			if(uid1 != null)
				this.addMID1Sequence(uid1);
			if(uid2 != null)
				this.addMID2Sequence(uid2);
			tuple = ap.makeMuxMapTuple();
			tuple.setMux(this);
			tuple.setMid1(uid1);
			tuple.setMid2(uid2);
			tuple.setSample(sample);
			ap.add(tuple);
		}
		else {
			for(ReadData readData : this.getReadDatas())
			{
        		for(Amplicon amplicon : this.getAmplicons(readData))
        		{
        			if(!sample.getAmplicons().contains(amplicon))  // Avoid adding the same amplicon to the sample twice
        				sample.add(amplicon);
        		}
        	}
			tuple.setSample(sample);
		}
	}
	
	public final void removeMID1Mapping(MIDSequence uid1)
	{
		removeMIDPairMapping(uid1 , null);
	}
	
	public final void removeMID2Mapping(MIDSequence uid2)
	{
		removeMIDPairMapping(null, uid2);
	}
	
	/**
	 * Does nothing when no tuple matches the key; the MIDs themselves stay in the mux's sets.
	 */
	public final void removeMIDPairMapping(MIDSequence uid1, MIDSequence uid2)
	{
    	AmpliconProject ap = this.getAmpliconProject();
		MuxMIDsToMuxMapTuple map = ap.getMuxMIDsToMuxMapTuple();
    	MuxMapTuple tuple = map.getMuxMapTuple(this, uid1, uid2);
    	if(tuple != null)
    		ap.remove(tuple);
	}
	
	

	/**
	 * Dispatches each triplet by which MIDs are non-null: both means a pair mapping (BOTH only),
	 * only MID1 needs PRIMER1 or EITHER, only MID2 needs PRIMER2 or EITHER. A null Sample removes
	 * that mapping. Triplets that do not fit the encoding are logged and skipped, and one generic
	 * MuxMap change fires after the whole list.
	 */
	public final void applyMuxMapTriplets(List<MuxMapTriplet> triplets)
	{
		MuxDesignEncoding encoding = this.getMuxDesignEncoding();
		for(MuxMapTriplet triplet :  triplets)
		{
			MIDSequence uid1 = triplet.getMID1Sequence();
			MIDSequence uid2 = triplet.getMID2Sequence();
			Sample sample = triplet.getSample();
			if(uid1 != null) {
				if(uid2 != null) {
					
					if(encoding != MuxDesignEncoding.BOTH) {
						log.error("Passed triplet with uid1&uid2 != null, but encoding not BOTH");
						continue;
					}

					// Neither uid is null
					if(sample != null) {
						setMIDPairMapping(uid1, uid2, sample);
					} else {
						removeMIDPairMapping(uid1, uid2);
					}
				} else {
					
					if(encoding != MuxDesignEncoding.PRIMER1 && encoding != MuxDesignEncoding.EITHER) {
						log.error("Passed triplet with uid1!=null, &uid2 == null, but encoding not PRIMER1 or EITHER");
						continue;
					}
					
					// uid1 is not null
					if(sample != null) {
						setMID1Mapping(uid1, sample);
					} else {
						removeMID1Mapping(uid1);
					}
				}
			} else {
				if(uid2 != null) {
					
					if(encoding != MuxDesignEncoding.PRIMER2 && encoding != MuxDesignEncoding.EITHER) {
						log.error("Passed triplet with uid1==null, &uid2 != null, but encoding not PRIMER2 or EITHER");
						continue;
					}

					// uid2 is not null
					if(sample != null) {
						setMID2Mapping(uid2, sample);
					} else {
						removeMID2Mapping(uid2);
					}
				} else {
					// Both uids are null ..
					log.debug("Passed in both uid1 and uid2 as null!");
				}
			}
		}
		EventHubAdapter<AmpliconProject> eventHub = this.getAmpliconProject().getEventHub();
		eventHub.fireChange(eventHub.createChange(this, ProjectProperty.MuxMap, false, true));  // Generic change notice rather than a net diff
	}
	
	public final Set<Sample> getSamples()
	{
		// Collects Samples from non-empty mappings, so nulls are excluded and a Sample mapped by
		// several MIDs appears once.
		Set<Sample> samples = new HashSet<Sample>();
		for(MuxMapTriplet triplet : this.getMuxMapTriplets())
		{
			samples.add(triplet.getSample());
		}
		return samples;
	}

	
	public final List<MuxMapTriplet> getMuxMapTriplets()
	{
		return this.getMuxMapTriplets(false);
	}
	
	/**
	 * In EITHER mode both MID sets are walked, each MID giving a one-sided triplet. In BOTH mode
	 * every MID1 and MID2 combination is checked, so 3 and 2 MIDs give up to 6 triplets. With
	 * includeEmptyMappings, unmapped entries appear with a null Sample; with a null encoding the
	 * list is empty.
	 */
	public final List<MuxMapTriplet> getMuxMapTriplets(boolean includeEmptyMappings)
	{
		List<MuxMapTriplet> triplets = new ArrayList<MuxMapTriplet>();
		MuxDesign.MuxDesignEncoding encoding = this.getMuxDesignEncoding();
		
		if(encoding == MuxDesign.MuxDesignEncoding.PRIMER1 || encoding == MuxDesign.MuxDesignEncoding.EITHER)
		{
			for(MIDSequence uidSeq : this.getMID1Sequences())
			{
				Sample sample = this.getMID1Mapping(uidSeq);
				if(!includeEmptyMappings && sample == null)
					continue;
				triplets.add(new MuxMapTriplet(uidSeq, null, sample));
			}
		}
		if(encoding == MuxDesign.MuxDesignEncoding.PRIMER2 || encoding == MuxDesign.MuxDesignEncoding.EITHER)
		{
			for(MIDSequence uidSeq : this.getMID2Sequences())
			{
				Sample sample = this.getMID2Mapping(uidSeq);
				if(!includeEmptyMappings && sample == null)
					continue;
				triplets.add(new MuxMapTriplet(null, uidSeq, sample));
			}
		}
		if(encoding == MuxDesign.MuxDesignEncoding.BOTH)
		{
			for(MIDSequence uidSeq1 : this.getMID1Sequences())
			{
				for(MIDSequence uidSeq2 : this.getMID2Sequences()) {
					Sample sample = this.getMIDPairMapping(uidSeq1, uidSeq2);
					if(!includeEmptyMappings && sample == null)
						continue;
					triplets.add(new MuxMapTriplet(uidSeq1, uidSeq2, sample));
				}
			}
		}
		return triplets;
	}

	/**
	 * Removes every ReadDataMuxAmplicon tuple the index returns for this read data, mux and
	 * amplicon.
	 */
	public final void removeAssociation(ReadData readData, Amplicon amplicon) 
	{
    	AmpliconProject ap = this.getAmpliconProject();
		Set<ReadDataMuxAmpliconTuple> rmat = this.getAmpliconProject().getReadDataMuxToReadDataMuxAmpliconTuple().getReadDataMuxAmpliconTuples(readData, this, amplicon);
		ap.remove(rmat);
	}

	/**
	 * Matches Samples by identity and removes each map tuple pointing at the given Sample, leaving
	 * the MID sets as they are.
	 */
	public final void removeAssociation(Sample sample)
	{
    	Collection<MuxMapTuple> tuples = new ArrayList(this.getAmpliconProject().getMuxToMuxMapTuple().getMuxMapTuples(this));
        AmpliconProject ap = this.getAmpliconProject();
		for(MuxMapTuple tuple : tuples)
		{
			if(tuple.getSample() == sample) 
				ap.remove(tuple);
		}
	}
	

	/**
	 * Resolves both MID ids through the project, then prefers the Primer 1 result in EITHER mode.
	 */
	public final Sample getSample(String midId1, String midId2)
	{
		AmpliconProject ap = this.getAmpliconProject();
		return getSample(ap.getMIDSequence(midId1), ap.getMIDSequence(midId2), true);
	}

	public final Sample getSample(String midId1, String midId2, boolean preferMid1)
	{
		AmpliconProject ap = this.getAmpliconProject();
		return getSample(ap.getMIDSequence(midId1), ap.getMIDSequence(midId2), preferMid1);		
	}
	
	
	public final Sample getSample(MIDSequence mid1, MIDSequence mid2)
	{
		return this.getSample(mid1, mid2, true);
	}
	
 	/**
 	 * BOTH needs both MIDs. In EITHER mode each MID is looked up separately; with MID1 mapped to
 	 * S1 and MID2 mapped to S2 the result is S1 when preferMid1 is true and S2 otherwise, and the
 	 * mismatch is logged only when both MIDs were given. Single-primer modes use just their own
 	 * MID, and a null encoding returns null.
 	 */
 	public final Sample getSample(MIDSequence mid1, MIDSequence mid2, boolean preferMid1)
	{
		// Tolerates mid1 or mid2 being null
		MuxDesignEncoding encoding = this.getMuxDesignEncoding();
		
		if(encoding == MuxDesignEncoding.BOTH)
		{
			if(mid1 == null || mid2 == null) {
				return null;
			} else {
				return this.getMIDPairMapping(mid1, mid2);
			}
		}
		else if(encoding == MuxDesignEncoding.EITHER)
		{
			Sample mid1Sample = mid1 == null ? null : this.getMID1Mapping(mid1);
			Sample mid2Sample = mid2 == null ? null : this.getMID2Mapping(mid2);
			
			if(mid1Sample != mid2Sample) {
				// Sample mismatch; only worth reporting when both MIDs are present
				if(mid1 != null && mid2 != null){
					log.debug("Either encoding has disagreement on samples for " + mid1.getName() + "," + mid2.getName() +
							   ": " + (mid1Sample != null ? mid1Sample.getName() : "<noSample1>")  +
							   "," + (mid2Sample != null ? mid2Sample.getName() : "<noSample2>"));
				}
			}
			return preferMid1 ? mid1Sample : mid2Sample;
		}
		else if(encoding == MuxDesignEncoding.PRIMER1) {
			if(mid1 == null)
				return null;
			return this.getMID1Mapping(mid1);
		}
		else if(encoding == MuxDesignEncoding.PRIMER2) {
			
			if(mid2 == null)
				return null;
			return this.getMID2Mapping(mid2);
		}
		else {
			return null;
		}

	}
}
