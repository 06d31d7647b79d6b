package com.melsato.amplicons.project.visitors;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecordPath;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.project.Variant;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A visitor that inserts records. This visitor can also be run to validate
 * a putative insertion of a PDR to a path. Note that the type of PDR to be inserted is not
 * part of the path, because an arbitrary PDR can be added to a path.
 * @see @ProjectDataRecordPath
 * @see @ProjectDataRecordVisitor
 */
public class InsertionVisitor extends PathContextVisitor {
	private static final Log log = LogFactory.getLog(InsertionVisitor.class);
	/**
	 * Stays false until a visit method matches a context, so a record type or context with no
	 * branch reads as an invalid insertion.
	 */
	private boolean valid = false;
	private boolean performInsert;
	/**
	 * With validating true only the valid flag is computed and the project is left unchanged; with
	 * false the same check runs and the insertion follows only if it passes.
	 */
	public InsertionVisitor(ProjectDataRecordPath targetPath,boolean validating){
		super(targetPath);
		performInsert = !validating;
	}
	public final boolean isValid(){ return valid; }
//empty methods
	public void visit(AmpliconProjectDescription ampliconProject){}
	public void visit(ReferenceSequence referenceSequence){}
	public void visit(ReadDataGroup readDataGroup){}
	public void visit(MIDGroup uidGroup){}

// [ReadDataGroups] <-- Blueprint
	public final void visit(SequenceBlueprint blueprint){
		if ( isEndInContext(PathContextVisitor.Context.ReadDataInReadDatas) ){
			// Set without checking the current blueprint, so re-adding the same blueprint to a
			// read data is always valid.
			valid = true; //a seqBlueprint can be associated with multiple RDGs and hence allowed to be added as many times as needed
			if ( performInsert && valid ){
				ReadData readData = (ReadData)getPath().getLast();
				readData.setSequenceBlueprint(blueprint);
			}
		} else if( isEndInContext(PathContextVisitor.Context.ReadDataGroupInReadDatas) ){
			valid = true; //a seqBlueprint can be associated with multiple RDGs and hence allowed to be added as many times as needed
			ReadDataGroup rdg = (ReadDataGroup)getPath().getLast();
			// Overwrites the true set just above; an RDG with zero read datas rejects the
			// blueprint.
			valid = (rdg.getNumReadDatas() > 0); //additionally make sure we don't insert a blueprint on an empty RDG
			if ( performInsert && valid ){
				rdg.setSequenceBlueprint(blueprint);
			}
		} else if ( isEndInContext(PathContextVisitor.Context.RootInReadDatas) ) { //insert on all RDGs for project
			//valid if any RDGs are non-empty
			valid = false;
			// Validity needs only one non-empty RDG, but the insert then sets the blueprint on
			// every RDG, empty ones included.
			Set<ReadDataGroup> rdgs = blueprint.getAmpliconProject().getAllReadDataGroups();
			for (ReadDataGroup rdg : rdgs){
				if (rdg.getNumReadDatas() > 0){
					valid = true;
					break;
				}
			}
			if ( performInsert && valid ){
				for (ReadDataGroup rdg : rdgs) {								
					rdg.setSequenceBlueprint(blueprint);
				}
			}
		}
	}
// [UIDGroups] <-- UIDSequence
	public final void visit(MIDSequence uidSequence){
		if ( isEndInContext(PathContextVisitor.Context.UIDGroupInUIDGroups) ){
			//check if there is a vertical conflict if the UID sequence is appended to the UID group.  If not, can insert.
			MIDGroup uidGroup = (MIDGroup)getPath().getLast();
			// Rejects both a sequence already in the target group and one the group itself
			// refuses; the identity check runs first.
			valid = (uidSequence.getMIDGroup() != uidGroup && uidGroup.isAddValid(uidSequence)); //if contained in the target group, not valid
			if ( performInsert && valid ){
				uidSequence.setMIDGroup(uidGroup);
			}
		} else if( isEndInContext(PathContextVisitor.Context.RootInUIDGroups) ){
			// Under the root the sequence is detached from its group by setting it to null, so a
			// sequence with no group is rejected.
			valid = (uidSequence.getMIDGroup()  != null);	//valid if not already there
			if ( performInsert && valid ){
				uidSequence.setMIDGroup((MIDGroup)null);
			}
		}
	}
// [Samples] <-- Amplicon
	public final void visit(Amplicon amplicon){
		//contexts where we don't know enough to relate the amplicon to the sample
		if ( isEndInContext(PathContextVisitor.Context.MuxInReadDatas)){
			Mux mux = (Mux)getPath().getLast();
			ReadData readData = (ReadData)getPath().getLastParent();
	    	// The true passed to add forces the association so the mux is not dropped for lacking
	    	// amplicons.
	    	valid = readData.isAddValid(mux, amplicon);
	    	if (performInsert && valid) {
				readData.add(mux, amplicon, true);
	    	}
		} else if( isEndInContext(PathContextVisitor.Context.ReadDataInReadDatas)){
			ReadData readData = (ReadData)getPath().getLast();
			// Covers associations with no sample, the empty or drop-out case.
			valid = readData.isDropAddValid(amplicon); //empty/drop-out amplicon associations
	    	if (performInsert && valid) {
	    		readData.add(amplicon);
	    	}
		} else if( isEndInContext(PathContextVisitor.Context.ReadDataGroupInReadDatas)){
			//some ReadData associated with the amplicon via some RDG, add if not associated
			ReadDataGroup rdg = (ReadDataGroup)getPath().getLast();
			valid = rdg.isDropAddValid(amplicon);
	    	if (performInsert && valid) {
	    		rdg.add(amplicon);
	    	}
		}
		//unambiguous contexts for associating with a sample
		else if( isEndInContext(PathContextVisitor.Context.SampleInReadDatas) ){
			//we need to prevent the mux from being amplicon-dropped by setting forceAdd=true.
			PrimaryProjectDataRecord parentRecord = getPath().getLastParent();		//mux or non-mux sample
			// The parent of a sample under read datas is either a mux or the read data itself, so
			// the grandparent is read only in the mux case.
			if (parentRecord instanceof Mux){			//mux
				Mux mux = (Mux)parentRecord;
				ReadData readData = (ReadData)getPath().getLastParentParent(); //readdata
		    	valid = readData.isAddValid(mux, amplicon);
		    	if (performInsert && valid) {
					readData.add(mux, amplicon, true);
		    	}
			} else {								//nonMux
				ReadData readData = (ReadData)parentRecord; //readdata
				Sample sample = (Sample)getPath().getLast(); //the non-mux sample
		    	valid = readData.isAddValid(sample, amplicon);
		    	if (performInsert && valid) {
					readData.add(sample, amplicon, true);
		    	}
			}
		}else if ( isEndInContext(PathContextVisitor.Context.RootInReadDatas)){
			//valid if the amplicon can be added to at least one RDG
			valid = false;
			// Validity needs one accepting RDG, but the insert calls add on every RDG without
			// asking each one.
			Set<ReadDataGroup> rdgs = amplicon.getAmpliconProject().getAllReadDataGroups();
			for (ReadDataGroup rdg : rdgs){
				//does it line up with at least one?
				if (rdg.isDropAddValid(amplicon)){
					valid = true;
					break;
				}
			}
			if ( performInsert && valid ){
				for (ReadDataGroup rdg : rdgs) {
					rdg.add(amplicon);
				}
			}
		} else if ( isEndInContext(PathContextVisitor.Context.ReferenceInReferences) ) {
			ReferenceSequence refSeq = (ReferenceSequence)getPath().getLast();
			// Identity comparison: reassigning the amplicon's current reference is rejected.
			valid = (amplicon.getReferenceSeq() != refSeq); //should trigger only when ref different from existing ref
			if ( performInsert && valid ){
				amplicon.setReferenceSeq(refSeq);
			}
		//adding an amplicon to a sample; not valid if already associated
		} else if ( isEndInContext(PathContextVisitor.Context.SampleInSamples) ) {
			Sample sample = (Sample)getPath().getLast();
			valid = (!sample.isAssociated(amplicon));
			if ( performInsert && valid ){
				sample.add(amplicon);
			}
		} else if ( isEndInContext(PathContextVisitor.Context.RootInSamples) ) {
			Set<Sample> samples = amplicon.getAmpliconProject().getSamples();
			//need to make sure amplicon is not in some sample
			valid = (amplicon.getNumSamples()<samples.size());
			if ( performInsert && valid ){
				for (Sample sample : samples) {
					if (!sample.getAmplicons().contains(amplicon))
						sample.add(amplicon);
				}
			}
		}
	}
// [ReadDatas] <-- Amplicon
	public final void visit(ReadData readData){
		if ( isEndInContext(PathContextVisitor.Context.AmpliconInReadDatas) ) {
			//if associating readData with an amplicon, need to associate it with unambiguous sample only
			PrimaryProjectDataRecord parentRecord = getPath().getLastParent();
			PrimaryProjectDataRecord grandParentRecord = getPath().getLastParentParent();
			// Runs only when neither the parent nor the grandparent is a mux; in a mux path valid
			// is left as it was and nothing is inserted.
			if ( !(parentRecord instanceof Mux) && !(grandParentRecord instanceof Mux)){ //not a mux
				Amplicon amplicon = (Amplicon)getPath().getLast();
				Sample sample = (Sample)getPath().getLastParent();
				valid = (!readData.isAssociated(amplicon));
				if ( performInsert && valid ){
					readData.add(sample,amplicon,true);
				}
			}
			//(mux context ignored due to context ambiguity)
		//unambiguous contexts
		} else if ( isEndInContext(PathContextVisitor.Context.AmpliconInSamples) ) {
			Amplicon amplicon = (Amplicon)getPath().getLast();
			Sample sample = (Sample)getPath().getLastParent();
			valid = (!readData.isAssociated(amplicon));
			if ( performInsert && valid ){
				readData.add(sample,amplicon,true);
			}
		}
		
		else if ( isEndInContext(PathContextVisitor.Context.ReadDataGroupInReadDatas) ) {
			ReadDataGroup readDataGroup = (ReadDataGroup)getPath().getLast();
			// Identity check: moving a read data into the group it already belongs to is rejected.
			valid = (readData.getReadDataGroup() != readDataGroup);//needs to trigger only when readData is not associated with the tested RDG
			if ( performInsert && valid ){
				readData.setReadDataGroup(readDataGroup);
			}
		} 
	}

// [Variants] <-- ReferenceSequence
	public final void visit(Variant variant){
		if ( isEndInContext(PathContextVisitor.Context.ReferenceInReferences) ) {
			ReferenceSequence refSeq = (ReferenceSequence)getPath().getLast();
			// Same rule as for amplicons: only a different reference is a valid target.
			valid = (variant.getReferenceSeq() != refSeq); //should trigger only when ref different from existing ref
			if ( performInsert && valid ){
				variant.setReferenceSeq(refSeq);
			}
		} 
	}

// [ReadDatas] <-- Mux
	public final void visit(Mux mux){
		if ( isEndInContext(PathContextVisitor.Context.ReadDataInReadDatas)) {
			ReadData readData = (ReadData)getPath().getLast();
	    	valid = readData.isAddValid(mux);
	    	if (performInsert && valid) {
				readData.add(mux);
	    	}
		} else if ( isEndInContext(PathContextVisitor.Context.ReadDataGroupInReadDatas)) {
			ReadDataGroup rdg = (ReadDataGroup)getPath().getLast();
			valid = rdg.isAddValid(mux);
	    	if (performInsert && valid) {
	    		rdg.add(mux);
	    	}
		} else if ( isEndInContext(PathContextVisitor.Context.RootInReadDatas) ){
			//valid if some RDG is valid
			valid = false;
			// As with amplicons and samples, one accepting RDG makes it valid and the mux is then
			// added to all RDGs.
			Set<ReadDataGroup> rdgs = mux.getAmpliconProject().getAllReadDataGroups();
			for (ReadDataGroup rdg : rdgs){
				if (rdg.isAddValid(mux)){
					valid = true;
					break;
				}
			}
			if ( performInsert && valid ){
				for (ReadDataGroup rdg : rdgs) {
					rdg.add(mux);
				}
			}
		}
	}

// [ReadDatas] <-- Sample
	public final void visit(Sample sample){
		if (  isEndInContext(PathContextVisitor.Context.ReadDataInReadDatas) ) {
			ReadData readData = (ReadData)getPath().getLast();
			//force-adds the sample's amplicons
			Set<Amplicon> sampleAmplicons = sample.getAmplicons();
			// Valid unless every amplicon of the sample is already tied to some mux or non-mux
			// sample in this read data.
			valid = (!readData.areAllAmpliconsAssociatedWithSomeMuxOrNonMuxSample(sampleAmplicons)); //needs to line up with mixed mux/nonmux sample contexts
	    	if (performInsert && valid) {
	    		readData.add(sample, sampleAmplicons, true);
	    	}
	    	
		} else if ( isEndInContext(PathContextVisitor.Context.ReadDataGroupInReadDatas)) {
			ReadDataGroup rdg = (ReadDataGroup)getPath().getLast();
			valid = rdg.isAddValid(sample);
	    	if (performInsert && valid) {
	    		// The true flag force-adds the sample's amplicons, as in the read data case.
	    		rdg.add(sample, true);
	    	}
		} else if ( isEndInContext(PathContextVisitor.Context.RootInReadDatas)) {
			valid = false;
			Set<ReadDataGroup> rdgs = sample.getAmpliconProject().getAllReadDataGroups();
			for (ReadDataGroup rdg : rdgs){
				//does it line up with at least one?
				if (rdg.isAddValid(sample)){
					valid = true;
					break;
				}
			}
			//add the sample to all RDGs
	    	if (performInsert && valid) {
	    		for (ReadDataGroup rdg : rdgs) {
	    			rdg.add(sample, true);
	    		}
			}
		}
	}
}
