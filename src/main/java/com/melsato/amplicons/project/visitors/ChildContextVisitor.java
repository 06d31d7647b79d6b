/*
 * Works out which record types may be listed as children of the record at a path's end. A caller
 * lets the record accept this visitor and then reads getListedChildTypes. Each visit that applies
 * replaces the array with a fixed list. Record types with empty visits, or whose context test
 * fails, leave the empty array in place.
 */
package com.melsato.amplicons.project.visitors;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.ProjectDataRecordPath;
import com.melsato.amplicons.project.ProjectDataRecordType;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.project.Variant;

public class ChildContextVisitor extends PathContextVisitor {

	
	/**
	 * Shares the single static empty array until a visit assigns a fresh one.
	 */
	private ProjectDataRecordType[] listedChildTypes = EMPTY_TYPE_LIST;
	/**
	 * Being static, this is initialized when the class loads, before the instance field above
	 * reads it, so declaration order does not matter.
	 */
	private static final ProjectDataRecordType[] EMPTY_TYPE_LIST = new ProjectDataRecordType[0];

	public ChildContextVisitor(ProjectDataRecordPath path) {
		super(path);
	}

	public final ProjectDataRecordType[] getListedChildTypes() {
		return listedChildTypes;
	}

	@Override
	public final void visit(AmpliconProjectDescription pdr) {
		// The project description lists MID groups and sequences only when the path ends at the
		// root of the MID groups.
		if (isEndInContext(Context.RootInUIDGroups)) {
			listedChildTypes = new ProjectDataRecordType[] {ProjectDataRecordType.PdrMIDGroup, ProjectDataRecordType.PdrMIDSequence};
		}
	}

	@Override
	public final void visit(ReferenceSequence pdr) {
		
		listedChildTypes = new ProjectDataRecordType[] {ProjectDataRecordType.PdrAmplicon, ProjectDataRecordType.PdrVariant};

	}

	@Override
	public final void visit(Amplicon pdr) {
		// The single statement after the condition is its body: amplicons list read data groups
		// only when they sit under a reference or a sample.
		if( isEndInContext(Context.ReferenceInReferences)||isEndInContext(Context.AmpliconInSamples))
		listedChildTypes = new ProjectDataRecordType[] {ProjectDataRecordType.PdrReadDataGroup};
	}

	@Override
	public final void visit(ReadData pdr) {
		if (isEndInContext(Context.ReadDataInReadDatas)) {
			listedChildTypes = new ProjectDataRecordType[] {ProjectDataRecordType.PdrSample, ProjectDataRecordType.PdrMux};
		}
	}

	@Override
	public final void visit(Mux pdr) {
		listedChildTypes = new ProjectDataRecordType[] {ProjectDataRecordType.PdrSample, ProjectDataRecordType.PdrAmplicon};
	}

	@Override
	public final void visit(ReadDataGroup pdr) {
		listedChildTypes =  new ProjectDataRecordType[] {ProjectDataRecordType.PdrReadData};
	}

	@Override
	public void visit(SequenceBlueprint pdr) {
	}

	@Override
	public void visit(Variant pdr) {
	}

	@Override
	public final void visit(Sample pdr) {
		listedChildTypes = new ProjectDataRecordType[]{ProjectDataRecordType.PdrAmplicon};
	}

	@Override
	public void visit(MIDSequence pdr) {
	}

	@Override
	public final void visit(MIDGroup pdr) {
		listedChildTypes= new ProjectDataRecordType[] { ProjectDataRecordType.PdrMIDSequence};
	}

}
