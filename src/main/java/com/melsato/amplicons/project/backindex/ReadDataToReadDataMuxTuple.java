/*
 * Maps each ReadData to its ReadDataMuxTuple set and derives the distinct muxes from those tuples.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataMuxTuple;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ReadDataToReadDataMuxTuple extends OneToMany<ReadData, ReadDataMuxTuple> {
	public final Set<ReadDataMuxTuple> getReadDataMuxTuples(ReadData r) {
		return super.getMany(r);
	}

	public final Set<Mux> getMuxes(ReadData r) {
		Set<Mux> muxes = new HashSet<Mux>();
		for (ReadDataMuxTuple tuple : getReadDataMuxTuples(r)) {
			Mux mux = tuple.getMux();
			// Tuples without a mux are skipped, so the number of muxes can be lower than the
			// number of tuples.
			if (mux != null) {
				muxes.add(mux);
			}
		}
		return Collections.unmodifiableSet(muxes);
	}

	public final int getNumReadDataMuxTuples(ReadData r) {
		return super.getNumMany(r);
	}
}
