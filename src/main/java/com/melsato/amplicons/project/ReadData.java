package com.melsato.amplicons.project;

import com.melsato.amplicons.project.backindex.ReadDataGroupToReadData;
import com.melsato.amplicons.project.backindex.ReadDataMuxToReadDataMuxAmpliconTuple;
import com.melsato.amplicons.project.backindex.ReadDataSampleToReadDataSampleAmpliconTuple;
import com.melsato.amplicons.project.visitors.ProjectDataRecordVisitor;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.EventHubAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Persists("RD")
public class ReadData 
extends ProjectDataRecord
implements PrimaryProjectDataRecord, ComputationElement{
	
	static private final Log log = LogFactory.getLog( ReadData.class );
	static private final Resources RESOURCES = ResourceFactory.get( ReadData.class );
	
	@Persists
	private String name;
	@Persists
	private String annotation;
	@Persists
	private boolean active = true;
	@Persists
	private String originalPath;
	@Persists
	private String currentPath;
	@PersistsReadOnly
	private boolean allAmpsFlag = false;
	@Persists
	private ReadDataGroup readDataGroup;
	@Persists
	private SequenceBlueprint sequenceBlueprint = null;
	
	/**
	 * Generates a specified number of random ReadDatas with various derivative information.
	 * @param aProj The AmpliconProject to add the data objects to.
	 * @param rdg ReadDataGroup to associate the new datas to.
	 * @param regions The number of Read Datas to generate.
	 * @return A Set of newly generated (and added) Read Datas.
	 */
	public static Set<ReadData> generateRandom( AmpliconProject aProj, ReadDataGroup rdg, int regions ) {
		// Region numbers start at 1 and run up to and including regions. Zero or a negative count
		// returns an empty set.
		Set<ReadData> rdSet = new HashSet<ReadData>();
		for ( int i = 1; i <= regions; i++ )
			rdSet.add( generateRandomN( aProj, rdg, i ) );
		return rdSet;
	}

	/**
	  * Generates a random ReadData with various derivative information dependent on
	  * the number passed in. Associates it with some Samples and Amplicons.
	  * @param aProj The AmpliconProject to add the data object to.
	  * @param rdg The ReadDataGroup to associate the new data to.
	  * @param region The region number represented 
	  * @return The new ReadData
	  * @see Amplicon
	  * @see Sample
	  */
	 public static ReadData generateRandomN( AmpliconProject aProj, ReadDataGroup rdg, int region ) {
	  // The record is fully named and added to the project before any associations are made,
	  // because add(Sample, Amplicon) builds tuples through getAmpliconProject().
	  ReadData newReadData = aProj.makeReadData();
	  Random rand = new Random();
	  Set<Amplicon> amps = aProj.getAmplicons();
	  Set<Sample> samps = aProj.getSamples();
	  newReadData.setAnnotation( "Region " + region + " of Run " + rdg.getName() );
	  String fileName = "file" + rdg.getName() + '_' + region + ".sff";
	  newReadData.setCurrentPath( "/data/projects/MyProject/Amplicons/sff/" + fileName );
	  newReadData.setOriginalPath( "/data/runs/R_Stuff/D_Stuff/sff/" + fileName );
	  newReadData.setName( "ReadData_" + rdg.getName() + '_' + region );
	  newReadData.setReadDataGroup( rdg );
	  aProj.add( newReadData );
	  
	  // Tracks Amplicons already attached, so each Amplicon is paired with at most one Sample for
	  // this ReadData.
	  Set<Amplicon> usedAmps = new HashSet<Amplicon>();
	  // Chosen so that about three Sample/Amplicon pairs are expected per ReadData. For example, 4
	  // Amplicons and 5 Samples give 3 / 20 = 0.15 per pair. With no Samples or Amplicons the
	  // divisor is zero and the float result is Infinity, but then the loops below never run.
	  float pairProb = (float) 3 / (float) ( amps.size() * samps.size() );
	  for ( Sample s : samps ) {
	   for ( Amplicon a : amps ) {
	    if ( usedAmps.contains( a ) ) continue;
	    if ( rand.nextFloat() < pairProb ) {
	     newReadData.add( s, a );
	     usedAmps.add( a );
	    }
	   }
	  }
	  
	  return newReadData;
	 }

	/**
	 * Fires a change event with the old and new name. This needs the record to belong to a
	 * project, since the event hub comes from getAmpliconProject().
	 */
	@Override
	public final void setName( String name ) {
		String oldName = this.name;
		this.name = name;
		
		EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
		eventHub.fireChange( eventHub.createChange( this, ProjectProperty.ProjectDataRecordName,
			oldName, name ) );
	}

	/**
	 * Sets the ReadDataGroup on which the ReadData depends.
	 * @param readDataGroup The new ReadDataGroup.
	 */
	final public void setReadDataGroup( ReadDataGroup readDataGroup ) {
		ReadDataGroup oldReadDataGroup = this.readDataGroup;
		// If no change, than no effect.
		if ( readDataGroup == oldReadDataGroup ) return;
		
		// Only an active record keeps the group back-index up to date. An inactive record just
		// stores the field, and doAddEffect indexes it later.
		if ( isActiveRecord() ) {
			// The entry is removed under the old group before the field changes and re-added under
			// the new group afterwards. Reversing this would leave a stale entry in the
			// back-index.
			doRemoveEffectReadDataGroup();
			this.readDataGroup = readDataGroup;
			doAddEffectReadDataGroup();

			EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
			ChangeEvent<AmpliconProject> event = eventHub.createChange( this, ProjectProperty.ReadDataReadDataGroup,
				oldReadDataGroup, readDataGroup );
			// The change is fired inside a batch, and popBatch runs in finally so the batch is
			// closed even if a listener throws.
			eventHub.pushBatch();
			try {
				eventHub.fireChange( event );
			} finally {
				eventHub.popBatch();
			}
		} else {
			this.readDataGroup = readDataGroup;
		}
	}

	final public void doRemoveEffectReadDataGroup() {
		ReadDataGroup rdg = getReadDataGroup();
		if ( rdg != null ) {
			AmpliconProject ap = getAmpliconProject();
			ReadDataGroupToReadData rdg2rd = ap.getReadDataGroupToReadData();
			rdg2rd.remove( rdg, this );
		}
	}
	
	final public void doAddEffectReadDataGroup() {
		ReadDataGroup rdg = getReadDataGroup();
		if ( rdg != null )
			getAmpliconProject().getReadDataGroupToReadData().add( rdg, this );
	}

	/**
	  * A message used to prompt the user to confirm the removal of the ReadData.
	  * @return The confirmation message.
	  * @see ProjectDataRecord
	  */
	 @Override
	 final public String getRemovalConfirmation() {
	  String name = getName();
	  StringBuilder sb = new StringBuilder();
	  sb.append( "Are you sure you want to remove " );
	  // A null name falls back to a generic phrase, so the message never shows "null".
	  if ( name == null ) sb.append( "the Read Data" );
	  else sb.append( "Read Data '" ).append( name ).append( '\'' );
	  sb.append( " from the project?\n" )
	    .append( "This action will remove the project's " )
	    .append( "copy of the file from the disk." );
	  sb.append( "\n\nYou can leave the Read Data in the project, " )
	    .append( "but eliminate it from future\n" )
	    .append( "computations by unchecking its 'Active' " )
	    .append( "status in the Read Data table." );
	  return sb.toString();
	 }

	final public void add( Sample sample, Amplicon amplicon ) {
		add( sample, amplicon, false );
	}

	final public void add( Mux mux, Amplicon amplicon ) {
		add( mux, amplicon, false );
	}

	public ReadData( AmpliconProject project ) {
		this( project, null );
	}

	public ReadData( AmpliconProject project, String recId ) {
		super( project, recId );
	}

	public final SequenceBlueprint getSequenceBlueprint() {
		return sequenceBlueprint;
	}

	/**
	  * Sets the SequenceBlueprint for which the ReadData should
	  * be trimmed in a manner defined by the blueprint.
	  * @param sequenceBlueprint The blueprint to be applied to the ReadData sequence.
	  * @see SequenceBlueprint
	  */
	 final public void setSequenceBlueprint( SequenceBlueprint sequenceBlueprint ) {
	  SequenceBlueprint oldBlueprint = this.sequenceBlueprint;
	  this.sequenceBlueprint = sequenceBlueprint;
	  
	  EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
	  eventHub.fireChange( eventHub.createChange( this, ProjectProperty.ReadDataSequenceBlueprint,
	    oldBlueprint, sequenceBlueprint ) );
	 }

	 /**
	  * Gets the description of the ReadData
	  * @return The description of the ReadData.
	  */
	 @Override
	 public final String getAnnotation() {
		  return annotation;
	 }

	 /**
	  * Sets the description of the ReadData.
	  * @param annotation The description for the ReadData.
	  */
	 final public void setAnnotation( String annotation) {
		  String oldAnnotation = this.annotation;
		  this.annotation = annotation;
		  
		  EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
		  eventHub.fireChange( eventHub.createChange( this, ProjectProperty.ProjectDataRecordAnnotation,
			oldAnnotation, annotation ) );
	 }

	 final public String getCurrentPath() {
		  return currentPath;
	 }

	 /**
	  * Unlike the other setters, this fires no change event.
	  */
	 final public void setCurrentPath( String currentPath ) {
		  this.currentPath = currentPath;
	 }

	 @Override
	 final public String getName() {
		  return name;
	 }

	 final public String getOriginalPath() {
		  return originalPath;
	 }

	 /**
	  * Sets the original path to the associated SFF file.
	  * @param originalPath The absolute filename for the data file.
	  */
	 final public void setOriginalPath( String originalPath ) {
	  String oldOriginalPath = this.originalPath;
	  this.originalPath = originalPath;
	  
	  EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
	  eventHub.fireChange( eventHub.createChange( this, ProjectProperty.ReadDataPath,
	    oldOriginalPath, originalPath ) );
	 }

	 final public ReadDataGroup getReadDataGroup() {
		  return readDataGroup;
	 }

	 final public boolean isActive() {
		  return active;
	 }

	 final public void setActive( boolean active ) {
		  boolean oldActive = this.active;
		  this.active = active;
		  
		  EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
		  eventHub.fireChange( eventHub.createChange( this, ProjectProperty.ReadDataActive,
			oldActive, active ) );
	 }

	 @Override
	 public final String getNameBasis() {
		  return RESOURCES.getString( "PDR_READDATA_NAMEBASIS" );
	 }

	 @Override
	 final public ProjectDataRecordType getType() {
		  return ProjectDataRecordType.PdrReadData;
	 }

	 @Override
	 final public void accept( ProjectDataRecordVisitor pdrVisitor ) {
		  pdrVisitor.visit( this );
	 }

	/**
	 * Associates all Amplicons belonging to a Sample with the ReadData.
	 * @param s The Sample.
	 */
	final public void add( Sample s ) {
		add( s, false );
	}

	final public void add( Sample s, Set<Amplicon> aSet ) {
		add( s, aSet, false );
	}

	final public void add( Sample s, boolean skipAssociatedAmplicons ) {
		add( s, s.getAmplicons(), skipAssociatedAmplicons );
	}

	/**
	 * Associates an Amplicon with the ReadData. This helper function is necessary if
	 * you are only going to associate an Amplicon with the ReadData.
	 * Does nothing unless exactly one Sample or Mux is associated with the ReadData.
	 */
	final public void add( Amplicon amplicon ) {
		Set<Sample> samples = getNonMuxSamples();
		Set<Mux> muxes = getMuxes();
		// This only acts when the target is unambiguous, meaning exactly one non-Mux Sample or one
		// Mux. Otherwise the call does nothing. isDropAddValid checks the same count.
		if ( samples.size() + muxes.size() == 1 )
			if ( samples.size() == 1 )
				add( samples.iterator().next(), amplicon, true );
			else
				add( muxes.iterator().next(), amplicon, true );
	}

	final public void add( Sample s, Set<Amplicon> aSet, boolean skipAssociatedAmplicons ) {
		for ( Amplicon a : aSet )
			add( s, a, skipAssociatedAmplicons );
	}

	final public void add( Sample sample, Amplicon amplicon, boolean skipAssociatedAmplicons ) {
		// Check for skip
		boolean shouldSkip =
			skipAssociatedAmplicons &&
			( isAmpliconAssociatedWithSomeNonMuxSample( amplicon ) || isAmpliconAssociatedWithSomeMux( amplicon ) );
		// With skipping on, an Amplicon already tied to any Sample or Mux of this ReadData is not
		// added a second time. Without skipping, a duplicate tuple may be created.
		if ( shouldSkip ) return;
		
		// Add Sample/Amplicon association first
		if ( !sample.getAmplicons().contains( amplicon ) )
			sample.add( amplicon );
		
		// Add ReadData/Sample/Amplicon tuple
		AmpliconProject ap = getAmpliconProject();
		ReadDataSampleAmpliconTuple rsa = ap.makeReadDataSampleAmpliconTuple();
		rsa.setReadData( this );
		rsa.setSample( sample );
		rsa.setAmplicon( amplicon );
		ap.add( rsa );
	}

	final public void add( Mux mux, Amplicon amplicon, boolean skipAssociatedAmplicons ) {
		// Check for skip
		boolean shouldSkip =
			skipAssociatedAmplicons &&
			( isAmpliconAssociatedWithSomeNonMuxSample( amplicon ) || isAmpliconAssociatedWithSomeMux( amplicon ) );
		if ( shouldSkip ) return;
		
		// Make sure the Amplicon is assigned to each Sample
		for ( Sample sample : mux.getSamples() ) {
			if ( !sample.getAmplicons().contains( amplicon ) )
				sample.add( amplicon );
		}
		
		// Make sure ReadData/Mux association is in place
		AmpliconProject ap = getAmpliconProject();
		// The ReadData/Mux tuple is created only the first time this Mux is used. Later Amplicons
		// reuse it.
		if ( !getMuxes().contains( mux ) ) {
			ReadDataMuxTuple rmt = ap.makeReadDataMuxTuple();
			rmt.setReadData( this );
			rmt.setMux( mux );
			ap.add( rmt );
		}
		
		// Add ReadData/Mux/Amplicon tuple
		ReadDataMuxAmpliconTuple rma = ap.makeReadDataMuxAmpliconTuple();
		rma.setReadData( this );
		rma.setMux( mux );
		rma.setAmplicon( amplicon );
		ap.add( rma );
	}

	final public boolean isAmpliconAssociatedWithSomeNonMuxSample( Amplicon amplicon ) {
		boolean associated = false;
		for ( Sample readSample : getNonMuxSamples() ) {
			// The loop stops at the first Sample that holds the Amplicon. It returns false when
			// there are no Samples.
			if ( associated ) break;
			associated = getAmpliconsForNonMuxSample( readSample ).contains( amplicon );
		}
		return associated;
	}

	final public boolean isAmpliconAssociatedWithSomeMux( Amplicon amplicon ) {
		boolean associated = false;
		for ( Mux readMux : getMuxes() ) {
			if ( associated ) break;
			associated = getAmpliconsForMux( readMux ).contains( amplicon );
		}
		return associated;
	}

	/**
	 * Gets the Set of Samples associated with the ReadData.
	 * @return The Samples associated with the ReadData.
	 */
	public final Set<Sample> getNonMuxSamples() {
		return getAmpliconProject().getReadDataToSample().getSamples( this );
	}

	/**
	 * Gets the Set of Samples associated with the ReadData directly
	 * or through a Mux that is an associated with at least one Amplicon.
	 * @return The Samples associated with the ReadData
	 */
	final public Set<Sample> getAllSamples() {
		// The result is copied into a new set, so adding Mux Samples does not change the set
		// returned by the lookup. A Mux contributes its Samples only if at least one Amplicon is
		// attached to it for this ReadData.
		Set<Sample> samples = new HashSet<Sample>( getNonMuxSamples() );

		for ( Mux mux : getMuxes() )
			if ( !getAmpliconsForMux( mux ).isEmpty() )
				samples.addAll( mux.getSamples() );

		return samples;
	}

	/**
	 * Checks if a Set of Amplicons is associated with the ReadData. For each Amplicon,
	 * the method checks directly if it is directly associated with one of the Samples
	 * from the set or through a Mux is a member of the Amplicon set and associated with
	 * at lease one Amplicon from the Set of interest.
	 *
	 * @param amplicons The set of Amplicons of interest.
	 * @return True if all Amplicons from the given set are associated with the ReadData.
	 * False otherwise.
	 */
	final public boolean areAllAmpliconsAssociatedWithSomeMuxOrNonMuxSample( Set<Amplicon> amplicons ) {
		// The caller's set is copied so it is not modified. An empty input returns true.
		Set<Amplicon> unassociatedAmplicons = new HashSet<Amplicon>( amplicons );
		// Find Amplicons directly associated with non-Mux samples
        for ( Sample readSample : getNonMuxSamples() ) {
            // The loop exits early once every Amplicon has been accounted for.
            if ( unassociatedAmplicons.isEmpty() ) break;
            unassociatedAmplicons.removeAll( getAmpliconsForNonMuxSample( readSample ) );
        }
        
        // Find Amplicons directly associated with Muxes
        if ( !unassociatedAmplicons.isEmpty() )
        	for ( Mux mux : getMuxes() ) {
        		if ( unassociatedAmplicons.isEmpty() ) break;
        		unassociatedAmplicons.removeAll( getAmpliconsForMux( mux ) );
        	}
        
        return unassociatedAmplicons.isEmpty();
	}

	@Override
	final public void doAddEffect() {
		doAddEffectReadDataGroup();
	}
	@Override
	final public void doRemoveEffect() {
		// Order matters here. Mux/Amplicon tuples are found by walking this ReadData's Mux tuples,
		// so they must be removed while those Mux tuples still exist. doRemoveEffectReadDataMux
		// therefore has to run after doRemoveEffectReadDataMuxAmplicon.
		doRemoveEffectReadDataSampleAmplicon();
		doRemoveEffectReadDataMuxAmplicon();
		doRemoveEffectReadDataMux();
		doRemoveEffectReadDataGroup();
		
		AmpliconProject ap = getAmpliconProject();
		// Removing a ReadData also schedules deletion of its SFF file, as the removal confirmation
		// warns the user.
		ap.scheduleSffFileDelete( this );
	}
	
	private void doRemoveEffectReadDataSampleAmplicon() {
		AmpliconProject ap = getAmpliconProject();
		Set<Sample> readSamps = ap.getReadDataToSample().getSamples( this );
		if ( !readSamps.isEmpty() ) {
			// Tuples are collected first and removed in one call, rather than removed while the
			// lookup sets are being iterated.
			List<ReadDataSampleAmpliconTuple> toRemove = new ArrayList<ReadDataSampleAmpliconTuple>();
			ReadDataSampleToReadDataSampleAmpliconTuple rdsLookup =
				ap.getReadDataSampleToReadDataSampleAmpliconTuple();
			for ( Sample s : readSamps ) {
				toRemove.addAll(
					rdsLookup.getReadDataSampleAmpliconTuples( this, s ) );
			}
			ap.remove( toRemove );
		}
	}
	
	private void doRemoveEffectReadDataMuxAmplicon() {
		AmpliconProject ap = getAmpliconProject();
		Set<ReadDataMuxTuple> readMuxTuples =
			ap.getReadDataToReadDataMuxTuple().getReadDataMuxTuples( this );
		if ( !readMuxTuples.isEmpty() ) {
			List<ReadDataMuxAmpliconTuple> toRemove = new ArrayList<ReadDataMuxAmpliconTuple>();
			ReadDataMuxToReadDataMuxAmpliconTuple rmsLookup =
				ap.getReadDataMuxToReadDataMuxAmpliconTuple();
			for ( ReadDataMuxTuple rdmT : readMuxTuples ) {
				toRemove.addAll(
					rmsLookup.getReadDataMuxAmpliconTuples( this, rdmT.getMux() ) );
			}
			ap.remove( toRemove );
		}
	}
	
	private void doRemoveEffectReadDataMux() {

		AmpliconProject ap = getAmpliconProject();
		Set<ReadDataMuxTuple> readMuxTuples =
			ap.getReadDataToReadDataMuxTuple().getReadDataMuxTuples( this );
		if ( !readMuxTuples.isEmpty() )
			ap.remove( new HashSet<ProjectDataRecord>( readMuxTuples ) );
	}

	/**
	 * Gets the number of Amplicons associated with the Sample.
	 * @param s The Sample for which Amplicons should be counted.
	 * @return The number of Amplicons associated with the Sample.
	 */
	final public int getNumAmpliconsForSample( Sample s ) {
		return getAmpliconProject().getReadDataSampleToReadDataSampleAmpliconTuple()
			.getNumAmplicons( this, s );
	}

	final public int getNumSamples() {
		return getAmpliconProject().getReadDataToSample().getNumSamples( this );
	}

	/**
	 * Gets the message confirming that the user wants to remove an 'illegal' association
	 * between ReadData and a Sample.
	 * @param sample The Sample from which to remove the ReadData.
	 * @return The confirmation message.
	 */
	final public String getRemoveAssociationConfirmation( Sample sample ) {
		String name = getName();
		String sampleName = sample.getName();
		StringBuilder sb = new StringBuilder();
		sb.append("Are you sure you want to remove the association between ");
		if ( name == null ) sb.append( "the Read Data " );
		else sb.append( "Read Data '" ).append( name ).append( '\'' );
		sb.append( " and " );
		if ( sampleName == null ) sb.append( "the Sample" );
		else sb.append( "Sample '" ).append( sampleName ).append( '\'' );
		sb.append( '?' );
		return sb.toString();
	}

	/**
	 * Gets the message confirming that the user wants to remove an 'illegal' association
	 * between ReadData and an Sample/Amplicon pair.
	 * @param sample The Sample from which to remove the ReadData.
	 * @param amplicon The Amplicon from which to remove the ReadData.
	 * @return The confirmation message.
	 */
	final public String getRemoveAssociationConfirmation( Sample sample, Amplicon amplicon ) {
		String readName = getName();
		String sampleName = sample.getName();
		String ampliconName = amplicon.getName();
		StringBuilder sb = new StringBuilder();
		sb.append( "Are you sure you want to remove the association between " );
		if ( readName == null ) sb.append( "the Read Data" );
		else sb.append( "Read Data '" ).append( readName ).append( '\'' );
		sb.append( '\n' )
		  .append( "and " );
		if ( sampleName == null ) sb.append( "the Sample" );
		else sb.append( "the Sample '" ).append( sampleName ).append( '\'' );
		sb.append( '/' );
		if ( ampliconName == null ) sb.append( "Amplicon" );
		else sb.append( "Amplicon '" ).append( ampliconName ).append( '\'' );
		sb.append( " combination?" );
		return sb.toString();
	}

	/**
	 * Gets the message confirming that the user wants to remove an 'illegal' association
	 * between ReadData and a Mux/Amplicon pair.
	 * @param mux The Mux from which to remove the ReadData.
	 * @param amplicon The Amplicon from which to remove the ReadData.
	 * @return The confirmation message.
	 */
	final public String getRemoveAssociationConfirmation( Mux mux, Amplicon amplicon ) {
		String readName = getName();
		String muxName = mux.getName();
		String ampliconName = amplicon.getName();
		StringBuilder sb = new StringBuilder();
		sb.append( "Are you sure you want to remove the association of the " );
		if ( ampliconName == null ) sb.append( "Amplicon" );
		else sb.append( "Amplicon '" ).append( ampliconName ).append( '\'' );
		sb.append( "\n" );
		sb.append( "in the context of " );
		if ( readName == null ) sb.append( "the Read Data" );
		else sb.append( "Read Data '" ).append( readName ).append( '\'' );
		sb.append( " and " );
		// The Sample count is included only when the Mux has Samples, and the plural "s" is added
		// only when there is more than one. For example, 2 Samples gives "the 2 Samples".
		int numSamples = mux.getSamples().size();
		if ( numSamples > 0 ) {
			sb.append( "the " ).append( numSamples ).append( " Sample" );
			if ( numSamples > 1 ) sb.append( 's' );
			sb.append( "\nassociated with " );
		}
		if ( muxName == null ) sb.append( "the Multiplexer" );
		else sb.append( "the Multiplexer '" ).append( muxName ).append( '\'' );
		sb.append( '?' );
		return sb.toString();
	}

	/**
	 * Gets the message confirming that the user wants to remove an 'illegal' association
	 * between ReadData and a Mux.
	 * @param mux The Mux from which to remove the ReadData.
	 * @return The confirmation message.
	 */
	final public String getRemoveAssociationConfirmation( Mux mux ) {
		String readName = getName();
		String muxName = mux.getName();
		StringBuilder sb = new StringBuilder();
		sb.append( "Are you sure you want to remove the association between " );
		if ( readName == null ) sb.append( "the Read Data" );
		else sb.append( "Read Data '" ).append( readName ).append( '\'' );
		sb.append( '\n' )
		  .append( "and " );
		if ( muxName == null ) sb.append( "the Multiplexer" );
		else sb.append( "the Multiplexer '" ).append( muxName ).append( '\'' );
		sb.append( "?" );
		return sb.toString();
	}


	/**
	 * Checks if a Sample and Amplicon are directly associated to each other through the ReadData.
	 * @param sample The Sample of interest.
	 * @param amplicon The Amplicon of interest.
	 * @return true if the Sample and Amplicon are associated with the ReadData, false otherwise.
	 */
	final public boolean isAssociated( Sample sample, Amplicon amplicon ) {
			return getAmpliconsForNonMuxSample( sample ).contains( amplicon );
	}

	/**
	 * Checks if a Mux and Amplicon are associated to each other through the ReadData.
	 * @param mux The Mux of interest.
	 * @param amplicon The Amplicon of interest.
	 * @return true if the Mux and Amplicon are associated with the ReadData, false otherwise.
	 */
	final public boolean isAssociated( Mux mux, Amplicon amplicon ) {
		return getAmpliconsForMux( mux ).contains( amplicon );
	}

	/**
	 * Checks if an Amplicon is directly or indirectly (through its Muxes) associated
	 * with the ReadData.
	 * @param amplicon The Amplicon of interest.
	 * @return true if the Amplicon is associated with the ReadData, false otherwise.
	 */
	final public boolean isAssociated( Amplicon amplicon ) {
		for ( Sample sample : getNonMuxSamples() )
			if ( isAssociated( sample, amplicon ) ) return true;
		for ( Mux mux : getMuxes() )
			if ( isAssociated( mux, amplicon ) ) return true;
			
		return false;
	}

	/**
	 * Checks if a Mux is associated with the ReadData.
	 * @param mux The Mux of interest.
	 * @return true if the Mux is associated with the ReadData, false otherwise.
	 */
	final public boolean isAssociated( Mux mux ) {
		return getMuxes().contains( mux );
	}

	/**
	 * Removes a Sample from the project.
	 * @param sample The Sample to remove.
	 * @return True if a removal was performed.
	 */
	final public boolean remove( Sample sample ) {
		getAmpliconProject().remove( sample );
		return true;
	}

	final public boolean removeAssociation( Sample sample ) {
		// Returns true if at least one Amplicon tuple for this Sample was removed, and false if
		// the Sample had none.
		Set<Amplicon> amps = getAmpliconsForNonMuxSample( sample );
		boolean removed = false;
		
		for ( Amplicon a : amps )
			if ( removeAssociation( sample, a ) )
				removed = true;
		
		return removed;
	}

	final public Set<Amplicon> getAmpliconsForNonMuxSample( Sample s ) {
		return getAmpliconProject()
			.getReadDataSampleToReadDataSampleAmpliconTuple().getAmplicons( this, s );
	}

	final public Set<Amplicon> getAmpliconsForMux( Mux m ) {
		return getAmpliconProject()
			.getReadDataMuxToReadDataMuxAmpliconTuple().getAmplicons( this, m );
	}

	final public boolean removeAssociation( Sample sample, Amplicon amplicon ) {
		Set<ReadDataSampleAmpliconTuple> tuples =
			getAmpliconProject().getReadDataSampleToReadDataSampleAmpliconTuple()
				.getReadDataSampleAmpliconTuples( this, sample );
		boolean removed = false;
		
		for ( ReadDataSampleAmpliconTuple rdsa : tuples ) {
			// The Amplicon is matched by identity, and only the first matching tuple is removed.
			if ( rdsa.getAmplicon() == amplicon ) {
				getAmpliconProject().remove( rdsa );
				removed = true;
				break;
			}
		}
		
		return removed;
	}

	final public boolean removeAssociation( Mux mux, Amplicon amplicon ) {
		Set<ReadDataMuxAmpliconTuple> tuples =
			getAmpliconProject().getReadDataMuxToReadDataMuxAmpliconTuple()
				.getReadDataMuxAmpliconTuples( this, mux );
		boolean removed = false;
		
		for ( ReadDataMuxAmpliconTuple rdma : tuples ) {
			if ( rdma.getAmplicon() == amplicon ) {
				getAmpliconProject().remove( rdma );
				removed = true;
				break;
			}
		}
		
		return removed;
	}

	final public boolean removeAssociation( Mux mux ) {
		Set<ReadDataMuxTuple> tuples =
			getAmpliconProject().getReadDataToReadDataMuxTuple().getReadDataMuxTuples( this );
		boolean removed = false;
		
		for ( ReadDataMuxTuple rdmt : tuples ) {
			// Only the first tuple for this Mux is removed. Its Mux/Amplicon tuples are not
			// touched here.
			if ( rdmt.getMux() == mux ) {
				getAmpliconProject().remove( rdmt );
				removed = true;
				break;
			}
		}
		
		return removed;
	}

	@Override
	final public boolean isValidForComputation() {
		SequenceBlueprint seqBP = getSequenceBlueprint();
		// Computation needs three things: the SFF file exists on disk, any blueprint is itself
		// valid, and at least one valid Amplicon is reachable through a Sample or a valid Mux.
		return getAmpliconProject().getSffFile( this ).exists() &&
			( seqBP == null || seqBP.isValidForComputation() ) &&
			// Note: if hasSomeValid...Sample is false, than either 
			// a) no samples, b) no amplicons, or c) no valid amplicons/
			( hasSomeValidForComputationSample() || hasSomeValidForComputationMux() );
	}

	private boolean hasSomeValidForComputationSample() {
		for ( Sample sample : getNonMuxSamples() )
			for ( Amplicon amplicon : getAmpliconsForNonMuxSample( sample ) )
				if ( amplicon.isValidForComputation() )
					return true;
		return false;
	}

	private boolean hasSomeValidForComputationMux() {
		for ( Mux mux : getMuxes() ) {
			// Amplicons under an invalid Mux do not count, even if the Amplicons themselves are
			// valid.
			if ( !mux.isValidForComputation() )
				continue;
			for ( Amplicon amplicon : getAmpliconsForMux( mux ) )
				if ( amplicon.isValidForComputation() )
					return true;
		}
		return false;
	}

	final public Set<Mux> getMuxes() {
		return getAmpliconProject().getReadDataToReadDataMuxTuple().getMuxes( this );
	}

	final public boolean isAddValid( Mux mux ) {
		return !isAssociated( mux );
	}

	/**
	 * The Mux and Sample arguments are ignored. Validity depends only on whether the Amplicon is
	 * already associated with this ReadData through any Sample or Mux.
	 */
	final public boolean isAddValid( Mux mux, Amplicon amplicon ) {
		return isAddValid( amplicon );
	}

	final public boolean isAddValid( Sample sample, Amplicon amplicon ) {
		return isAddValid( amplicon );
	}

	private boolean isAddValid( Amplicon amplicon ) {
		return
			!isAmpliconAssociatedWithSomeNonMuxSample( amplicon ) &&
			!isAmpliconAssociatedWithSomeMux( amplicon );
	}

	/**
	 * This holds only when the Amplicon is new to this ReadData and there is exactly one Sample or
	 * Mux to receive it, matching what add(Amplicon) requires.
	 */
	final public boolean isDropAddValid( Amplicon amplicon ) {
		return isAddValid( amplicon ) &&
			getMuxes().size() + getNonMuxSamples().size() == 1;
	}

	/**
	 * Unlike add(Mux, Amplicon), this adds a ReadData/Mux tuple without checking getMuxes().
	 * isAddValid(Mux) is the check for an existing association.
	 */
	final public void add( Mux mux ) {
		AmpliconProject ap = getAmpliconProject();
		ReadDataMuxTuple tuple = ap.makeReadDataMuxTuple();
		tuple.setAssociation( this, mux );
		ap.add( tuple );
	}
	
}
