/*
 * Stores ReadDataSampleAmpliconTuple sets for each (ReadData, Sample) key. Unlike the Mux relation
 * it keeps no amplicon index, so getAmplicons scans that key's tuples on every call.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataSampleAmpliconTuple;
import com.melsato.amplicons.project.Sample;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ReadDataSampleToReadDataSampleAmpliconTuple extends
		PairToMany<ReadData, Sample, ReadDataSampleAmpliconTuple> {
	public final Set<ReadDataSampleAmpliconTuple> getReadDataSampleAmpliconTuples(ReadData r, Sample s) {
		return super.getMany(r, s);
	}

	public final int getNumReadDataSampleAmpliconTuples(ReadData r, Sample s) {
		return super.getNumMany(r, s);
	}

	public final Set<Amplicon> getAmplicons(ReadData r, Sample s) {
		Set<ReadDataSampleAmpliconTuple> rdsa = getReadDataSampleAmpliconTuples(r, s);

		if (rdsa.isEmpty()) {
			return Collections.emptySet();
		}

		// Building a HashSet collapses repeats: tuples carrying amplicons A, A and B yield {A, B},
		// and getNumAmplicons then returns 2.
		Set<Amplicon> amps = new HashSet<Amplicon>(rdsa.size());
		for (ReadDataSampleAmpliconTuple rdsaTup : rdsa) {
			amps.add(rdsaTup.getAmplicon());
		}

		return Collections.unmodifiableSet(amps);
	}

	public final int getNumAmplicons(ReadData r, Sample s) {
		return getAmplicons(r, s).size();
	}
}
