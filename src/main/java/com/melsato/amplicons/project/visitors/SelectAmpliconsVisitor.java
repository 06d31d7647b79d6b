/*
 * Picks the amplicons tied to the visited record, chosen by where the path ends. A Sample reached
 * under read data takes its amplicons from the enclosing ReadData, through the mux when its parent
 * is a Mux. A Sample in the samples tree and a ReferenceSequence in any context use their own
 * amplicon lists, while a Mux under a ReadData takes its amplicons from that ReadData. In
 * validating mode only isValid is set; otherwise getAmplicons returns the chosen collection.
 */
package com.melsato.amplicons.project.visitors;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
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

import java.util.Collection;

/**
 * A visitor that selects an amplicon set given context.
 * @see @ProjectDataRecordPath
 * @see @ProjectDataRecordVisitor
 */
public class SelectAmpliconsVisitor extends PathContextVisitor {
	private boolean valid = false;
	private boolean performSelectAmplicons;
	private AmpliconProject project;
	/**
	 * Stays null until a non-validating visit reaches a matching branch, so callers should check
	 * isValid before using it.
	 */
	private Collection<Amplicon> amplicons = null;
	public SelectAmpliconsVisitor(AmpliconProject project, ProjectDataRecordPath targetPath,boolean validating){
		super(targetPath);
		performSelectAmplicons = !validating;
		this.project = project;
	}
	public final boolean isValid(){ return valid; }
	public final Collection<Amplicon> getAmplicons() {
		return amplicons;
	}
//empty methods
	public void visit(AmpliconProjectDescription ampliconProject){}
	public void visit(SequenceBlueprint aBlueprint) {}
	public void visit(Amplicon amplicon){}
	public void visit(MIDGroup uidGroup) {}
	public void visit(ReadData readData){}
	public void visit(ReadDataGroup readDataGroup){}
	public void visit(Variant variant){}
	public void visit(MIDSequence uidSequence) {}

// [Amplicons] <-- Sample
	public final void visit(Sample sample){
		if ( isEndInContext(PathContextVisitor.Context.SampleInReadDatas) ) {
			PrimaryProjectDataRecord parentRecord = getPath().getLastParent();
			if (parentRecord instanceof Mux){			//mux sample
				Mux mux = (Mux)parentRecord;
				// For a path ReadData, Mux, Sample the mux is the parent and the ReadData the
				// grandparent; the sample itself is not used, so every sample under the same mux
				// yields the same amplicons.
				ReadData readData = (ReadData)getPath().getLastParentParent(); //readdata
				Collection<Amplicon> theAmps = readData.getAmpliconsForMux(mux);
				valid = (theAmps.size() > 0); //valid if something to return
				// The collection is stored even when empty, so isValid, not a null check, tells
				// whether anything was found.
				if (performSelectAmplicons) 
					amplicons = theAmps;
			} else { //non mux sample 
				// Set without looking at the amplicons, unlike the mux branch, so an empty result
				// can still be reported as valid.
				valid = true;		//any non mux sample is valid
				if (performSelectAmplicons) {
					ReadData readData = (ReadData)parentRecord; //readdata
					amplicons = readData.getAmpliconsForNonMuxSample(sample);
				}
			}
		//unambiguous contexts
		} else if ( isEndInContext(PathContextVisitor.Context.SampleInSamples) ) { //non-mux
			Collection<Amplicon> theAmps = sample.getAmplicons();
			valid = (theAmps.size() > 0); //valid if something to return
			if (performSelectAmplicons) 
				amplicons = theAmps;
		}
	}

// [Amplicons] <-- Mux
	public final void visit(Mux mux){
		if ( isEndInContext(PathContextVisitor.Context.MuxInReadDatas)){
			PrimaryProjectDataRecord readDataRecord = getPath().getLastParent(); //one level to readdata
			// A parent of any other type leaves valid and amplicons unchanged.
			if (readDataRecord instanceof ReadData){
				ReadData readData = (ReadData)readDataRecord;
				Collection<Amplicon> theAmps = readData.getAmpliconsForMux(mux);
				valid = (theAmps.size() > 0); //valid if something to return
				if (performSelectAmplicons) 
					amplicons = theAmps;
			}
		} 
	}
	// [Amplicons] <-- ReferenceSequence
	public final void visit(ReferenceSequence referenceSequence){
		// Applies in any path context; getAmplicons is read a second time when performing.
		valid = (referenceSequence.getAmplicons().size() > 0);
		if (performSelectAmplicons){
			amplicons = referenceSequence.getAmplicons();
		}
	}
}
