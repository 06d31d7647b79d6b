/*
 * Indexes ReadDataSampleAmpliconTuple entries by their Sample and Amplicon pair through
 * PairToMany. Callers get the stored tuples for a pair, or sets derived from them. The derived
 * sets are the read datas in those tuples and the read data groups those read datas belong to.
 * Each derived set is rebuilt from the tuple set on every call, and it is returned unmodifiable.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.ReadDataSampleAmpliconTuple;
import com.melsato.amplicons.project.Sample;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SampleAmpliconToReadDataSampleAmpliconTuple
		extends PairToMany<Sample, Amplicon, ReadDataSampleAmpliconTuple>
{
	@SuppressWarnings("unused")
	public final Set<ReadDataSampleAmpliconTuple> getReadDataSampleAmpliconTuples(
			Sample s,
			Amplicon a)
	{
		return super.getMany(s, a);
	}
	
	@SuppressWarnings("unused")
	public final int getNumReadDataSampleAmpliconTuples(Sample s, Amplicon a)
	{
		return super.getNumMany(s, a);
	}
	
	@SuppressWarnings("unused")
	public final Set<ReadData> getReadDatas(Sample s, Amplicon a)
	{
		Set<ReadDataSampleAmpliconTuple> rdsa =
				getReadDataSampleAmpliconTuples(s, a);
		
		// An unknown or empty pair returns the shared empty set without allocating.
		if (rdsa.isEmpty())
			return Collections.emptySet();
		
		// Sized to the tuple count; tuples that share one ReadData collapse into a single entry.
		Set<ReadData> readDatas = new HashSet<ReadData>(rdsa.size());
		
		for (ReadDataSampleAmpliconTuple rdsaTup : rdsa)
			readDatas.add(rdsaTup.getReadData());
		
		return Collections.unmodifiableSet(readDatas);
	}
	
	@SuppressWarnings("unused")
	public final int getNumReadDatas(Sample s, Amplicon a)
	{
		return super.getNumMany(s, a);
	}
	
	@SuppressWarnings("unused")
	public final Set<ReadDataGroup> getReadDataGroups(Sample s, Amplicon a)
	{
		Set<ReadDataSampleAmpliconTuple> rdsa =
				getReadDataSampleAmpliconTuples(s, a);
		
		if (rdsa.isEmpty())
			return Collections.emptySet();
		
		// Several read datas in the same group add that group only once, so this set can be
		// smaller than the tuple set.
		Set<ReadDataGroup> readDataGroups =
				new HashSet<ReadDataGroup>(rdsa.size());
		
		for (ReadDataSampleAmpliconTuple rdsaTup : rdsa)
			readDataGroups.add(rdsaTup.getReadData().getReadDataGroup());
		
		return Collections.unmodifiableSet(readDataGroups);
	}
	
	@SuppressWarnings("unused")
	public final int getNumReadDataGroups(Sample s, Amplicon a)
	{
		// Builds the full distinct-group set just to count it, so the count matches
		// getReadDataGroups exactly.
		return getReadDataGroups(s, a).size();
	}
}
