/*
 * Gives visitors a stored record path and a way to test where that path ends. Each Context
 * constant pairs the type of the path's last record with the path's context type, and
 * isEndInContext reports whether the current path matches one pair. Subclasses such as the
 * insertion, removal and amplicon-selection visitors call isEndInContext to choose a branch, then
 * cast getLast, getLastParent or getLastParentParent to the record types that branch expects. The
 * path is the only state; it is set at construction and can be replaced through setPath.
 */
package com.melsato.amplicons.project.visitors;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecordPath;
import com.melsato.amplicons.project.ProjectDataRecordType;

/**
 * A visitor that is aware of the context of the PDR path passed. Use this instead of the base visitor when relative
 * positioning in the path is significant.
 * @see @ProjectDataRecordPath
 * @see @ProjectDataRecordVisitor
 */
public abstract class PathContextVisitor implements ProjectDataRecordVisitor {
	private ProjectDataRecordPath path;
	public PathContextVisitor(ProjectDataRecordPath pdrPath){
		setPath(pdrPath);
	}
	public final PrimaryProjectDataRecord getLastPathElement(){
		return getPath().getLast();
	}
	public final PrimaryProjectDataRecord getRoot(){
		return getPath().getRoot();
	}
	/**
	 * Each constant is built as (end, context): the first argument is the type of the path's last
	 * record, the second is the path's context type; for example SampleInReadDatas matches a path
	 * ending at a Sample whose context type is PdrReadDataGroup.
	 */
	protected enum Context {
		RootInReferences(ProjectDataRecordType.PdrAmpliconProjectDescription,ProjectDataRecordType.PdrReferenceSequence),
		ReferenceInReferences(ProjectDataRecordType.PdrReferenceSequence,ProjectDataRecordType.PdrReferenceSequence),
		RootInSamples(ProjectDataRecordType.PdrAmpliconProjectDescription,ProjectDataRecordType.PdrSample),
		SampleInSamples(ProjectDataRecordType.PdrSample,ProjectDataRecordType.PdrSample),
		SampleInReadDatas(ProjectDataRecordType.PdrSample,ProjectDataRecordType.PdrReadDataGroup),
		MuxInReadDatas(ProjectDataRecordType.PdrMux,ProjectDataRecordType.PdrReadDataGroup),
		ReadDataInReadDatas(ProjectDataRecordType.PdrReadData,ProjectDataRecordType.PdrReadDataGroup),
		AmpliconInReadDatas(ProjectDataRecordType.PdrAmplicon,ProjectDataRecordType.PdrReadDataGroup),
		AmpliconInSamples(ProjectDataRecordType.PdrAmplicon,ProjectDataRecordType.PdrSample),
		ReadDataInSamples(ProjectDataRecordType.PdrReadData,ProjectDataRecordType.PdrSample),
		ReadDataGroupInSamples(ProjectDataRecordType.PdrReadDataGroup,ProjectDataRecordType.PdrSample),
		RootInReadDatas(ProjectDataRecordType.PdrAmpliconProjectDescription,ProjectDataRecordType.PdrReadDataGroup),
		VariantInReferences(ProjectDataRecordType.PdrVariant,ProjectDataRecordType.PdrReferenceSequence),
		AmpliconInReferences(ProjectDataRecordType.PdrAmplicon,ProjectDataRecordType.PdrReferenceSequence),
		ReadDataGroupInReadDatas(ProjectDataRecordType.PdrReadDataGroup,ProjectDataRecordType.PdrReadDataGroup),
		RootInUIDGroups(ProjectDataRecordType.PdrAmpliconProjectDescription,ProjectDataRecordType.PdrMIDGroup),
		UIDGroupInUIDGroups(ProjectDataRecordType.PdrMIDGroup,ProjectDataRecordType.PdrMIDGroup),
		UIDSequenceInUIDGroups(ProjectDataRecordType.PdrMIDSequence,ProjectDataRecordType.PdrMIDGroup)
	;
		private ProjectDataRecordType end;
		private ProjectDataRecordType context;
		private Context(ProjectDataRecordType end, ProjectDataRecordType context){
			this.context = context;
			this.end = end;
		}
		ProjectDataRecordType getContext(){ return context; }
		ProjectDataRecordType getEnd(){ return end; }
	}
	protected final boolean isEndInContext(PathContextVisitor.Context relationship){
		// Both comparisons must hold; with a null path this throws NullPointerException rather
		// than returning false.
		return getPath().getLast().getType() == relationship.getEnd() && getPath().getContextType() == relationship.getContext();
	}
	/**
	 * Replacing the path changes what every later isEndInContext, getRoot and getLastPathElement
	 * call sees.
	 */
	public void setPath(ProjectDataRecordPath path) {
		this.path = path;
	}
	public ProjectDataRecordPath getPath() {
		return path;
	}
}
