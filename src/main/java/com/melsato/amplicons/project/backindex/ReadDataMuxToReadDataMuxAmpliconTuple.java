/*
 * Stores ReadDataMuxAmpliconTuple sets for each (ReadData, Mux) key and keeps a
 * ReadDataMuxToAmpliconsIndex beside it for amplicon lookups.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataMuxAmpliconTuple;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ReadDataMuxToReadDataMuxAmpliconTuple extends PairToMany<ReadData, Mux, ReadDataMuxAmpliconTuple> {
	private final ReadDataMuxToAmpliconsIndex ampliconsIndex;

	{
		// The index registers its listener on this relation's inner OneToMany, which the
		// superclass initializer has already created when this one runs; nothing is added during
		// construction, so the index hears every later change.
		ampliconsIndex = new ReadDataMuxToAmpliconsIndex(this);
	}

	public final Set<ReadDataMuxAmpliconTuple> getReadDataMuxAmpliconTuples(ReadData r, Mux m) {
		return super.getMany(r, m);
	}

	public final int getNumReadDataMuxAmpliconTuples(ReadData r, Mux m) {
		return super.getNumMany(r, m);
	}

	public final Set<ReadDataMuxAmpliconTuple> getReadDataMuxAmpliconTuples(ReadData r, Mux m, Amplicon a) {
		Set<ReadDataMuxAmpliconTuple> rdma = getReadDataMuxAmpliconTuples(r, m);

		if (rdma.isEmpty()) {
			return Collections.emptySet();
		}

		Set<ReadDataMuxAmpliconTuple> result = new HashSet<ReadDataMuxAmpliconTuple>(rdma.size());
		for (ReadDataMuxAmpliconTuple rdmaTup : rdma) {
			// Amplicons are matched by reference (==), so an equal but distinct Amplicon object
			// selects no tuples.
			if (rdmaTup.getAmplicon() == a) {
				result.add(rdmaTup);
			}
		}

		return Collections.unmodifiableSet(result);
	}

	public final int getNumReadDataMuxAmpliconTuples(ReadData r, Mux m, Amplicon a) {
		return getReadDataMuxAmpliconTuples(r, m, a).size();
	}

	public final Set<Amplicon> getAmplicons(ReadData r, Mux m) {
		return ampliconsIndex.getAmplicons(r, m);
	}

	public final int getNumAmplicons(ReadData r, Mux m) {
		return getAmplicons(r, m).size();
	}
}
