/*
 * Checks whether the association at a path's end can be removed, and either removes it or, in
 * dry-run mode, fetches the confirmation text describing the removal. Each visit matches the
 * path's ending context, sets valid, and then acts on the owning record. It either clears a
 * reference or MID group link, or calls removeAssociation or getRemoveAssociationConfirmation with
 * the same arguments on the sample, mux or read data found at fixed depths up the path. Callers
 * read isValid and getConfirmation after the visit. Confirmation stays empty when no branch
 * matched, when removal was performed, or when removal was refused.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssociationRemovalVisitor extends PathContextVisitor {

	private static final  Log log = LogFactory.getLog(AssociationRemovalVisitor.class);

	private boolean valid = false;
	private boolean performRemoval;

	/**
	 * Only filled in dry-run mode, so after a real removal callers still see the empty default.
	 */
	private String confirmation = "";

	public AssociationRemovalVisitor(AmpliconProject project,
			ProjectDataRecordPath path, boolean dryRun) {
		super(path);
		performRemoval=!dryRun;
	}

	public final String getConfirmation(){
		return confirmation;
	}

	public final boolean isValid(){
		return valid;
	}

	@Override
	public void visit(AmpliconProjectDescription pdr) {
	}

	@Override
	public void visit(ReferenceSequence pdr) {
	}

	@Override
	public final void visit(MIDSequence pdr) {
		if (isEndInContext(Context.UIDSequenceInUIDGroups)) {
			// A sequence with no group has no association to remove, so it is reported invalid and
			// nothing else happens.
			valid =   pdr.getMIDGroup() !=null;		
			if (valid)
				if (performRemoval) {
					pdr.setMIDGroup(null);
				} else {	
					confirmation=pdr.getRemoveAssociationConfirmation();
				}
		}
	}





	@Override
	public void visit(MIDGroup pdr) {
	}

	@Override
	public void visit(SequenceBlueprint pdr) {
	}

	@Override
	public final void visit(Amplicon pdr) {
		if (isEndInContext(Context.AmpliconInReferences)) {
			valid=true;
			if (performRemoval) {
				pdr.setReferenceSeq(null);
			} else {
				confirmation=pdr.getRemoveAssociationConfirmation();
			}
		} else if (isEndInContext(Context.AmpliconInReadDatas)) {
			valid=true;;
			PrimaryProjectDataRecord parentParent =  getPath().getLastParentParent();
			PrimaryProjectDataRecord parent = getPath().getLastParent();
			// The grandparent is checked first. For a path ending ReadData, Mux, X, Amplicon, the
			// mux is the grandparent, the read data is the great-grandparent, and the record in
			// between is not used. For ReadData, Mux, Amplicon, the mux is the parent. Otherwise
			// the path is taken as ReadData, Sample, Amplicon.
			if (parentParent instanceof Mux) {
				Mux mux = (Mux) parentParent;
				ReadData rg =(ReadData) getPath().getLastParentParentParent();
				if (performRemoval) {
					rg.removeAssociation(mux, pdr);
				} else {
					confirmation=rg.getRemoveAssociationConfirmation(mux, pdr);
				}
			} else if (parent instanceof Mux) {
				Mux mux = (Mux) parent;
				ReadData rg =(ReadData) parentParent;
				if (performRemoval) {
					rg.removeAssociation(mux, pdr);
				} else {
					confirmation=rg.getRemoveAssociationConfirmation(mux, pdr);
				}
			} else {
				Sample sample= (Sample) getPath().getLastParent();
				ReadData rg =(ReadData) getPath().getLastParentParent();
				if (performRemoval) {
					rg.removeAssociation(sample, pdr);
				} else {
					confirmation=rg.getRemoveAssociationConfirmation(sample, pdr);
				}
			}
		} else if (isEndInContext(Context.AmpliconInSamples)) {
			valid=true;
			Sample sample= (Sample) getPath().getLastParent();
			if (performRemoval) {
				sample.removeAssociation(pdr);
			} else {
				confirmation=sample.getRemoveAssociationConfirmation(pdr);
			}
		}
	}

	@Override
	public final void visit(ReadData pdr) {
		if (isEndInContext(Context.ReadDataInSamples)) {
			valid=true;
			// Counting up from the read data, the grandparent is the amplicon and the
			// great-grandparent is the sample.
			Amplicon amplicon = (Amplicon) getPath().getLastParentParent();
			Sample sample= (Sample) getPath().getLastParentParentParent();
			// The direct sample-amplicon link is refused if any mux of this read data already
			// carries both the amplicon and the sample. One match is enough, so the loop stops
			// there.
			for (Mux curMux : pdr.getMuxes()) {
				if (pdr.getAmpliconsForMux(curMux).contains( amplicon)){
					if (curMux.getSamples().contains(sample)) {
						valid=false;//Amplicon sample combination for this read data already is covered by a mux
						break;
					}
				}
			}
			if (valid) {
				if (performRemoval) {
					pdr.removeAssociation(sample, amplicon);
				} else {
					confirmation=pdr.getRemoveAssociationConfirmation(sample, amplicon);
				}
			}
		}

	}

	@Override
	public final void visit(ReadDataGroup pdr) {
		if (isEndInContext(Context.ReadDataGroupInSamples)) {
			valid=true;
			Amplicon amplicon = (Amplicon) getPath().getLastParent();
			Sample sample= (Sample) getPath().getLastParentParent();
			// Same refusal rule as for a single read data, applied across every read data in the
			// group. The break leaves only the mux loop, but nothing later sets valid back to
			// true.
			for (ReadData curReadData : pdr.getReadDatas()){
				for (Mux curMux : curReadData.getMuxes()) {
					if (curReadData.getAmpliconsForMux(curMux).contains( amplicon)){
						if (curMux.getSamples().contains(sample)) {
							valid=false;//Amplicon sample combination for this read data already is covered by a mux
							break;
						}
					}
				}
			}
			if (valid) {
				if (performRemoval) {
					pdr.removeAssociation(sample, amplicon);
				} else {
					confirmation=pdr.getRemoveAssociationConfirmation(sample, amplicon);
				}
			}
		}
	}

	@Override
	public final void visit(Variant pdr) {
		if (isEndInContext(Context.VariantInReferences)) {

			valid=true;
			if (performRemoval) {
				pdr.setReferenceSeq(null);
			} else {
				confirmation=pdr.getRemoveAssociationConfirmation();
			}

		}

	}

	@Override
	public final void visit(Sample pdr) {
		if (isEndInContext(Context.SampleInReadDatas)) {
			PrimaryProjectDataRecord parent =  getPath().getLastParent();
			// Under a mux, the sample's link is held by the mux; otherwise the parent is taken to
			// be the read data.
			if (parent instanceof Mux) {
				Mux mux = (Mux) parent;
				valid = true;
				if (performRemoval) {
					mux.removeAssociation(pdr);
				} else {
					confirmation=mux.getRemoveAssociationConfirmation(pdr);
				}
			} else {
				valid = true;;
				ReadData rg =(ReadData) getPath().getLastParent();
				if (performRemoval) {
					rg.removeAssociation(pdr);
				} else {
					confirmation=rg.getRemoveAssociationConfirmation(pdr);
				}
			}

		}

	}

	@Override
	public final void visit(Mux pdr) {

		if (isEndInContext(Context.MuxInReadDatas)) {
			valid=true;
			// The mux's association is held by its parent read data, which performs or describes
			// the removal.
			ReadData rg =(ReadData) getPath().getLastParent();
			if (performRemoval) {
				rg.removeAssociation(pdr);
			} else {
				confirmation=rg.getRemoveAssociationConfirmation(pdr);
			}

		}

	}

}
