/*
 * Maps each Sample to its SampleAmpliconTuple entries through OneToMany. A secondary
 * OneToSecondsIndex is built over this same mapping. The amplicons for a sample are read from that
 * index rather than by walking the tuples here.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SampleAmpliconTuple;

import java.util.Set;

public class SampleToSampleAmpliconTuple
		extends OneToMany<Sample, SampleAmpliconTuple>
{
	private final OneToSecondsIndex<Sample, Amplicon, SampleAmpliconTuple> ampliconIndex;
	
	{
		// Created in an instance initializer so it exists before any constructor body runs, and it
		// is given this mapping to index.
		ampliconIndex = new OneToSecondsIndex<Sample, Amplicon, SampleAmpliconTuple>(
				this);
	}
	
	@SuppressWarnings("unused")
	public final Set<SampleAmpliconTuple> getSampleAmpliconTuples(Sample s)
	{
		return super.getMany(s);
	}
	
	@SuppressWarnings("unused")
	public final int getNumSampleAmpliconTuples(Sample s)
	{
		return super.getNumMany(s);
	}
	
	@SuppressWarnings("unused")
	public final Set<Amplicon> getAmplicons(Sample s)
	{
		return ampliconIndex.getSeconds(s);
	}
	
	@SuppressWarnings("unused")
	public final int getNumAmplicons(Sample s)
	{
		return super.getNumMany(s);
	}
}
