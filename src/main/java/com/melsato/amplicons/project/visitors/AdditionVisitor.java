/*
 * Checks whether a record can be added at the location a path describes and, unless it is a dry
 * run, adds it. The caller builds the visitor with a path and a dry-run flag, lets the record
 * accept it, then reads isValid. Each overridden visit tests which context the path ends in. On a
 * match it sets valid and, when adding, registers the record with its project through add(pdr,
 * true), then links it to the record at the path end or to that record's parents. Record types
 * with empty visits, and contexts that match no branch, leave valid false.
 */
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdditionVisitor extends PathContextVisitor {

	private static final  Log log = LogFactory.getLog(AdditionVisitor.class);
	/**
	 * Starts false and is only ever set to true in this class, so an instance reports true as soon
	 * as any visit has matched.
	 */
	private boolean valid = false;
	private boolean performAddition;

	public AdditionVisitor(ProjectDataRecordPath path, boolean dryRun) {
		super(path);
		// A dry run still sets valid, so callers can test whether an addition is allowed without
		// changing the project.
		performAddition=!dryRun;
	}

	public final boolean isValid(){
		return valid;
	}
	

	@Override
	public void visit(AmpliconProjectDescription project) {
	}

	@Override
	public final void visit(ReferenceSequence pdr) {
		if (isEndInContext(Context.RootInReferences)) {
			valid = true;
			if (performAddition  && valid) {
				
				pdr.getAmpliconProject().add(pdr, true);
			}
		}
	}

	@Override
	public final void visit(Amplicon pdr) {
		if (isEndInContext(Context.ReferenceInReferences)) {
			valid = true;
			if (performAddition  && valid) {
				
				pdr.getAmpliconProject().add(pdr, true);
				// The path ends at the target reference sequence, so its last element becomes the
				// amplicon's reference.
				pdr.setReferenceSeq((ReferenceSequence) getPath().getLast());
				
			}
		} else  if (isEndInContext(Context.SampleInSamples)) {
			valid = true;
			if (performAddition && valid) {
				pdr.getAmpliconProject().add(pdr, true);
				
				Sample s = (Sample) getPath().getLast();
				s.getAmpliconProject();
				s.add(pdr);
				
			}
		} else if (isEndInContext(Context.MuxInReadDatas))  {
			valid=true;
			if (performAddition&&valid) {
				pdr.getAmpliconProject().add(pdr, true);
				Mux m = (Mux) getPath().getLast();
				// The mux is the path's last element, and its parent is the read data that records
				// the mux-amplicon pairing.
				ReadData rg = (ReadData) getPath().getLastParent();
				rg.add(m,pdr);
			}
		} else if (isEndInContext(Context.SampleInReadDatas)) {
			PrimaryProjectDataRecord parent = getPath().getLastParent();
			
			// Two path shapes share this context. In the first, the sample sits under a mux: the
			// mux is the parent, the read data is the grandparent, and the amplicon is associated
			// with the mux rather than with the sample at the path end. In the second, the sample
			// sits directly under read data, which is the parent.
			if (parent instanceof Mux) {
				valid=true;
				if (performAddition&&valid) {
					pdr.getAmpliconProject().add(pdr, true);
					Mux m = (Mux) parent;
					ReadData rg = (ReadData) getPath().getLastParentParent();
					rg.add(m,pdr);
				}
			} else {
				valid=true;
				if (performAddition&&valid) {
					pdr.getAmpliconProject().add(pdr, true);
					Sample s = (Sample) getPath().getLast();
					ReadData rg = (ReadData) getPath().getLastParent();
					rg.add(s,pdr);
				}
			}
		}
	}

	@Override
	public void visit(SequenceBlueprint pdr) {
	}

	@Override
	public void visit(ReadData pdr) {
	}

	@Override
	public final void visit(ReadDataGroup pdr) {
		if (isEndInContext(Context.RootInReadDatas)) {
			valid = true;
			if (performAddition  && valid) {
				pdr.getAmpliconProject().add(pdr, true);
			}
		}
	}

	@Override
	public final void visit(Variant pdr) {
		if (isEndInContext(Context.ReferenceInReferences)) {
			valid = true;
			if (performAddition  && valid) {
				
				pdr.getAmpliconProject().add(pdr, true);
				pdr.setReferenceSeq((ReferenceSequence) getPath().getLast());
				
			}
		}
	}

	@Override
	public final void visit(Sample pdr) {
		if (isEndInContext(Context.RootInSamples)) {
			valid = true;
			if (performAddition  && valid) {
				pdr.getAmpliconProject().add(pdr, true);
			}
		}
	}

	@Override
	public final void visit(MIDSequence pdr) {
		if (isEndInContext(Context.UIDGroupInUIDGroups)) {
			valid = true;
			if (performAddition  && valid) {
				
				pdr.getAmpliconProject().add(pdr, true);
				pdr.setMIDGroup((MIDGroup) getPath().getLast());
				
			}
		} else  if (isEndInContext(Context.RootInUIDGroups)) {
			valid = true;
			if (performAddition  && valid) {
				
				pdr.getAmpliconProject().add(pdr, true);
				// Adding at the root of the MID groups leaves the sequence without a group.
				pdr.setMIDGroup((MIDGroup) null);
				
			}
		}
	}

	@Override
	public final void visit(MIDGroup pdr) {
		if (isEndInContext(Context.RootInUIDGroups)) {
			valid = true;
			if (performAddition  && valid) {
				
				pdr.getAmpliconProject().add(pdr, true);
			}
		}
	}

	@Override
	public final void visit(Mux pdr) {
		if (isEndInContext(Context.ReadDataInReadDatas)) {
			valid = true;
			if (performAddition  && valid) {
				pdr.getAmpliconProject().add(pdr, true);
				// The path ends at the read data that receives the mux.
				ReadData rg = (ReadData) getPath().getLast();
				rg.add(pdr);
			}
		}
	}
}
