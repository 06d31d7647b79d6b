/*
 * Typed view over the OneToMany mapping from ReferenceSequence to Variant. It returns the variants
 * recorded for a reference, and their count, by delegating straight to getMany and getNumMany.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Variant;

import java.util.Set;

public class ReferenceToVariant
		extends OneToMany<ReferenceSequence, Variant>
{
	@SuppressWarnings("unused")
	public final Set<Variant> getVariants(ReferenceSequence r)
	{
		return super.getMany(r);
	}
	
	@SuppressWarnings("unused")
	public final int getNumVariants(ReferenceSequence r)
	{
		return super.getNumMany(r);
	}
}
