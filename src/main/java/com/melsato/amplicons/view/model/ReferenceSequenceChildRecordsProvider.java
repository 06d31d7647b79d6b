/*
 * Picks the child records of a node in the reference-sequence tree by the type of the node's
 * record. The project description yields the project's reference sequences, and a reference
 * sequence yields its amplicons and variants together. An amplicon yields its samples, and a
 * sample or any other record yields none. The result is never null.
 */
package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Variant;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ReferenceSequenceChildRecordsProvider implements ChildRecordsProvider 
{

	@Override
	public Set<? extends PrimaryProjectDataRecord> getChildRecords(AmpliconProject project, ProjectTreeNode node)
	{
		Set<? extends PrimaryProjectDataRecord> childPdrs = null;
		
		ProjectDataRecord pdr = node.getProjectDataRecord();
		
		if (pdr instanceof AmpliconProjectDescription)
		{
			childPdrs = project.getReferenceSequences();			
		} else if (pdr instanceof ReferenceSequence)
		{
			ReferenceSequence refSeq = (ReferenceSequence) pdr;
			Set<Amplicon> amplicons = refSeq.getAmplicons();
			Set<Variant> variants = refSeq.getVariants();
			
			// Merges both sets into a new HashSet, so records equal under equals appear once and
			// the reference sequence's own sets are left unchanged.
			Set<PrimaryProjectDataRecord> refSeqChildren = new HashSet<PrimaryProjectDataRecord>(amplicons.size() + variants.size());
			
			refSeqChildren.addAll(amplicons);
			refSeqChildren.addAll(variants);
		
			childPdrs = refSeqChildren;
		} else if (pdr instanceof Amplicon)
		{
			Amplicon amplicon = (Amplicon)pdr;
			childPdrs = amplicon.getSamples();
		} else if (pdr instanceof Sample)
		{
			childPdrs = Collections.emptySet();
		}
		
		// Covers unmatched record types, a null record, and a null set returned by the project or
		// amplicon getters.
		if (childPdrs == null)
			childPdrs = Collections.emptySet();
		
		return childPdrs;
	}

}
