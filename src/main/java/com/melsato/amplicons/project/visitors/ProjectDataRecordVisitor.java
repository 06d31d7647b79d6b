/*
 * Declares one visit overload for each project record type, eleven in all, so an implementation
 * can act differently on each type. Java picks the overload from the argument's static type, so a
 * caller must hold the record as its own class to reach the matching method rather than a more
 * general one.
 */
package com.melsato.amplicons.project.visitors;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.project.Variant;

/**
 * A visitor that does not concern itself with the context of the places it visits. For contextual visitors
 * see @PathContextVisitor
 * @see @ProjectDataRecord
 */
public interface ProjectDataRecordVisitor {
	void visit(AmpliconProjectDescription ampliconProjectDescription);
	void visit(ReferenceSequence referenceSequence);
	void visit(MIDSequence uidSequence);
	void visit(Mux mux);
	void visit(Amplicon amplicon);
	void visit(ReadData readData);
	void visit(ReadDataGroup readDataGroup);
	void visit(Variant variant);
	void visit(Sample sample);
	void visit(MIDGroup uidGroup);
	void visit(SequenceBlueprint sequenceBlueprint);
}
