/*
 * Maps each Sample to its MuxMapTuple entries through OneToMany. Besides the raw tuples and their
 * count, it derives the distinct set of muxes those tuples point to. That set is built fresh on
 * each call and returned unmodifiable.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxMapTuple;
import com.melsato.amplicons.project.Sample;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SampleToMuxMapTuple
		extends OneToMany<Sample, MuxMapTuple>
{
	@SuppressWarnings("unused")
	public final Set<MuxMapTuple> getMuxMapTuples(Sample s)
	{
		return super.getMany(s);
	}
	
	@SuppressWarnings("unused")
	public final int getNumMuxMapTuples(Sample s)
	{
		return super.getNumMany(s);
	}
	
	@SuppressWarnings("unused")
	public final Set<Mux> getMuxes(Sample s)
	{
		Set<MuxMapTuple> mmts = getMuxMapTuples(s);
		// A sample with no tuples returns the shared empty set without allocating.
		if (mmts.isEmpty())
			return Collections.emptySet();
		
		Set<Mux> muxes = new HashSet<Mux>(mmts.size());
		
		for (MuxMapTuple mmt : mmts)
		{
			Mux mux = mmt.getMux();
			
			// Tuples without a mux are skipped, so the result can be smaller than the tuple set.
			if (mux != null)
				muxes.add(mux);
		}
		
		return Collections.unmodifiableSet(muxes);
	}
	
	@SuppressWarnings("unused")
	public final int getNumMuxes(Sample s)
	{
		// Counts distinct non-null muxes by building the same set getMuxes returns.
		return getMuxes(s).size();
	}
}
