/*
 * Answers lookups from an amplicon to the sample-amplicon tuples linked to it, passing storage and
 * counting to the inherited one-to-many methods. getSamples builds on getSampleAmpliconTuples and
 * turns each tuple into its sample.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SampleAmpliconTuple;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AmpliconToSampleAmpliconTuple
		extends OneToMany<Amplicon, SampleAmpliconTuple> {
	
	public final Set<SampleAmpliconTuple> getSampleAmpliconTuples(
			Amplicon amplicon) {
		return super.getMany(amplicon);
	}

	public final int getNumSampleAmpliconTuples(Amplicon amplicon){
		return super.getNumMany(amplicon);
	}

	/**
	 * Tuples that share a sample add it once, so three tuples over two samples give a set of size
	 * two. The result is a new read-only set, or the shared empty set when the amplicon has no
	 * tuples.
	 */
	public final Set<Sample> getSamples(Amplicon amplicon) {
		Set<SampleAmpliconTuple> sa = getSampleAmpliconTuples(amplicon);
		if (sa.isEmpty()) {
			return Collections.emptySet();
		}
		Set<Sample> samps = new HashSet<Sample>(sa.size());
		for (SampleAmpliconTuple saTup : sa) {
			samps.add(saTup.getSample());
		}

		return Collections.unmodifiableSet(samps);
	}
	
	public final int getNumSamples(Amplicon amplicon){
		return super.getNumMany(amplicon);
	}

}
