/*
 * Typed read-only view over the OneToMany mapping from ReadData to Sample. It answers which
 * samples link to a read data, and how many, by delegating to getMany and getNumMany.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.Sample;

import java.util.Set;

public class ReadDataToSample
		extends OneToMany<ReadData, Sample>
{
	@SuppressWarnings("unused")
	public final Set<Sample> getSamples(ReadData r)
	{
		return super.getMany(r);
	}
	
	public final int getNumSamples(ReadData r)
	{
		return super.getNumMany(r);
	}
}
