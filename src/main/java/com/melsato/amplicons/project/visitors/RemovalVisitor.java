/*
 * Removes a record from a project, or in validating mode only asks the project for a removal
 * confirmation text for it. Every visit overload except the one for AmpliconProjectDescription
 * marks the request valid and either calls project.remove or stores
 * project.getRemovalConfirmation, without looking at the path context. A caller can therefore run
 * one instance in validating mode to read getConfirmation and isValid, then another with
 * validating false to remove.
 */
package com.melsato.amplicons.project.visitors;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.ProjectDataRecordPath;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.project.Variant;

public class RemovalVisitor extends PathContextVisitor {
	/**
	 * Stays false if no visit runs or only the AmpliconProjectDescription visit runs, since that
	 * method does nothing.
	 */
	private boolean valid = false;
	/**
	 * Inverse of the constructor's validating flag: true means visits change the project.
	 */
	private boolean performRemoval;
	private AmpliconProject project;
	/**
	 * A removing run never sets this, so getConfirmation then returns the empty string.
	 */
	private String confirmation = "";
	public RemovalVisitor(AmpliconProject project, ProjectDataRecordPath targetPath,boolean validating){
		super(targetPath);
		performRemoval = !validating;
		this.project = project;
	}
	
	public final String getConfirmation(){
		return confirmation;
	}
	public final boolean isValid(){ return valid; }
	public void visit(AmpliconProjectDescription ampliconProject){}
	//valid regardless of the path context
	public final void visit(SequenceBlueprint sequenceBlueprint) {
		// No check is made against the path or the record itself; whatever removal entails is left
		// to the project.
		valid = true;
		if (performRemoval)
			project.remove(sequenceBlueprint);
		else 
			confirmation = project.getRemovalConfirmation(sequenceBlueprint);
	}
	public final void visit(ReferenceSequence referenceSequence){
		valid = true;
		if (performRemoval)
			project.remove(referenceSequence);
		else 
			confirmation = project.getRemovalConfirmation(referenceSequence);
	}
	public final void visit(Amplicon amplicon){
		valid = true;
		if (performRemoval)
			project.remove(amplicon);
		else 
			confirmation = project.getRemovalConfirmation(amplicon);
	}
	public final void visit(ReadData readData){
		valid = true;
		if (performRemoval)
			project.remove(readData);
		else 
			confirmation = project.getRemovalConfirmation(readData);
	}
	public final void visit(ReadDataGroup readDataGroup){
		valid = true;
		if (performRemoval)
			project.remove(readDataGroup);
		else 
			confirmation = project.getRemovalConfirmation(readDataGroup);
	}
	public final void visit(Variant variant){
		valid = true;
		if (performRemoval)
			project.remove(variant);
		else 
			confirmation = project.getRemovalConfirmation(variant);
	}
	public final void visit(Sample sample){
		valid = true;
		if (performRemoval)
			project.remove(sample);
		else 
			confirmation = project.getRemovalConfirmation(sample);
	}
	public final void visit(MIDSequence uidSequence){
		valid = true;
		if (performRemoval)
			project.remove(uidSequence);
		else 
			confirmation = project.getRemovalConfirmation(uidSequence);
	}
	public final void visit(MIDGroup uidGroup){
		valid = true;
		if (performRemoval)
			project.remove(uidGroup);
		else 
			confirmation = project.getRemovalConfirmation(uidGroup);
	}
	public final void visit(Mux mux){
		valid = true;
		if (performRemoval)
			project.remove(mux);
		else 
			confirmation = project.getRemovalConfirmation(mux);
	}
}
