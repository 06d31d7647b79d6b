/*
 * Typed view over the OneToMany mapping from ReferenceSequence to Amplicon. It returns the
 * amplicons recorded for a reference, and their count, by delegating straight to getMany and
 * getNumMany.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.ReferenceSequence;

import java.util.Set;

public class ReferenceToAmplicon
		extends OneToMany<ReferenceSequence, Amplicon>
{
	@SuppressWarnings("unused")
	public final Set<Amplicon> getAmplicons(ReferenceSequence r)
	{
		return super.getMany(r);
	}
	
	@SuppressWarnings("unused")
	public final int getNumAmplicons(ReferenceSequence r)
	{
		return super.getNumMany(r);
	}
}
