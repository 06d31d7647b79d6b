/*
 * Checks whether a project record can be duplicated and, unless it was built in validating mode,
 * asks the AmpliconProject to make the copy. The target path goes to PathContextVisitor. The visit
 * methods for reference sequences, amplicons, blueprints, variants, samples, MID sequences and
 * multiplexers set valid and store the copy. The other visit methods leave valid false and the
 * duplicate null. Callers read isValid and getDuplicate afterwards.
 */
package com.melsato.amplicons.project.visitors;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecordPath;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.project.Variant;

/**
 * Validates and creates a duplicate clone of the designated ProjectDataRecord.
 */
public class DuplicateVisitor extends PathContextVisitor {
	/**
	 * Stays false unless the visit for a duplicable type runs.
	 */
	private boolean valid = false;
	private boolean performDuplicate;
	private AmpliconProject project;
	private ProjectDataRecord duplicate;

	public DuplicateVisitor(AmpliconProject project,
			ProjectDataRecordPath targetPath,
			boolean validating) {
		super(targetPath);
		// In validating mode only valid is computed and the duplicate stays null, so a caller can
		// check whether duplication is possible without changing the project.
		performDuplicate = !validating;
		this.project = project;
	}

	public final boolean isValid() {
		return valid;
	}

	public final ProjectDataRecord getDuplicate() {
		return duplicate;
	}

	@Override
	public void visit(AmpliconProjectDescription ampliconProject) {
		// Cannot duplicate this type
	}

	@Override
	public final void visit(ReferenceSequence referenceSequence) {
		valid = true;
		if (performDuplicate) {
			// The project builds the copy; the visitor only keeps a reference to the latest one it
			// returned.
			duplicate = project.duplicate(referenceSequence);
		}
	}

	@Override
	public final void visit(Amplicon amplicon) {
		valid = true;
		if (performDuplicate) {
			duplicate = project.duplicate(amplicon);
		}
	}
	
	@Override
	public final void visit(SequenceBlueprint sequenceBlueprint) {
		valid = true;
		if (performDuplicate) {
			duplicate = project.duplicate(sequenceBlueprint);
		}
	}

	@Override
	public void visit(ReadData readData) {
		// Cannot duplicate this type
	}

	@Override
	public void visit(ReadDataGroup readDataGroup) {
		// Cannot duplicate this type
	}

	@Override
	public void visit(MIDGroup uidGroup) {
		// Cannot duplicate this type
	}

	@Override
	public final void visit(Variant variant) {
		valid = true;
		if (performDuplicate) {
			duplicate = project.duplicate(variant);
		}
	}

	@Override
	public final void visit(Sample sample) {
		valid = true;
		if (performDuplicate) {
			duplicate = project.duplicate(sample);
		}
	}

	@Override
	public final void visit(MIDSequence uidSequence) {
		valid = true;
		if (performDuplicate) {
			duplicate = project.duplicate(uidSequence);
		}
	}

	@Override
	public final void visit(Mux mux) {
		valid = true;
		if (performDuplicate) {
			duplicate = project.duplicate(mux);
		}
	}
}
