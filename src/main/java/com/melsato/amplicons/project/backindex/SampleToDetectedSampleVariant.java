/*
 * Typed view over the OneToMany mapping from Sample to DetectedSampleVariantTuple. It returns the
 * detected-variant tuples stored for a sample, and their count, by delegating to getMany and
 * getNumMany.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;

import java.util.Set;

public class SampleToDetectedSampleVariant
		extends
		OneToMany<Sample, DetectedSampleVariantTuple>
{
	@SuppressWarnings("unused")
	public final Set<DetectedSampleVariantTuple> getDetectedSampleVariants(
			Sample s)
	{
		return super.getMany(s);
	}
	
	@SuppressWarnings("unused")
	public final int getNumDetectedSampleVariants(Sample s)
	{
		return super.getNumMany(s);
	}
}
