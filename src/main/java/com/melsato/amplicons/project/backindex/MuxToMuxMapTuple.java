/*
 * Back-index from a mux to its mux map tuples, with a filter on each tuple's first and second MID
 * sequence and a way to turn tuples into samples. getSamples first narrows the tuples through the
 * filtering getMuxMapTuples, then collects their samples.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxMapTuple;
import com.melsato.amplicons.project.Sample;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MuxToMuxMapTuple extends OneToMany<Mux, MuxMapTuple> {

	public final Set<MuxMapTuple> getMuxMapTuples(Mux m) {
		return super.getMany(m);
	}

	public final Set<MuxMapTuple> getMuxMapTuples(Mux m, MIDSequence uid1,
			MIDSequence uid2) {
		Set<MuxMapTuple> mmts = getMuxMapTuples(m);
		if (mmts.isEmpty()) {
			return Collections.emptySet();
		}
		Set<MuxMapTuple> tuples = new HashSet<MuxMapTuple>(mmts.size());
		for (MuxMapTuple mmt : mmts) {
			// A null MID acts as a wildcard, and a non-null one must be the very same object as
			// the tuple's MID. With uid1 = A and uid2 = null, every tuple whose first MID is A is
			// kept, whatever its second MID.
			if ((uid1 != null && uid1 != mmt.getMid1())
					|| (uid2 != null && uid2 != mmt.getMid2())) {
				continue;
			}
			tuples.add(mmt);
		}
		return Collections.unmodifiableSet(tuples);
	}

	public final int getNumMuxMapTuples(Mux m) {
		return super.getNumMany(m);
	}

	public final Set<Sample> getSamples(Mux m) {
		// Passing null for both MIDs makes the filter keep every tuple of the mux.
		return getSamples(m, null, null);
	}

	public final Set<Sample> getSamples(Mux m, MIDSequence uid1,
			MIDSequence uid2) {
		Set<MuxMapTuple> mmts = getMuxMapTuples(m, uid1, uid2);
		if (mmts.isEmpty()) {
			return Collections.emptySet();
		}
		Set<Sample> samples = new HashSet<Sample>(mmts.size());
		Sample mmtSample;
		for (MuxMapTuple mmt : mmts) {
			mmtSample = mmt.getSample();
			// Tuples without a sample are skipped, and tuples that share a sample add it once.
			if (mmtSample != null) {
				samples.add(mmtSample);
			}
		}
		return Collections.unmodifiableSet(samples);
	}

}
