/*
 * Back-index from a MID sequence to the mux-MID2 tuples that refer to it. getMuxes turns those
 * tuples into their muxes.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxMID2Tuple;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MID2ToMuxMID2Tuple extends OneToMany<MIDSequence, MuxMID2Tuple> {

	public final Set<MuxMID2Tuple> getMuxUID2Tuples(MIDSequence uid) {
		return super.getMany(uid);
	}

	public final int getNumMuxUID2Tuples(MIDSequence uid) {
		return super.getNumMany(uid);
	}

	/**
	 * Tuples that share a mux add it once. The result is a new read-only set, or the shared empty
	 * set when the MID has no tuples.
	 */
	public final Set<Mux> getMuxes(MIDSequence uid) {
		Set<MuxMID2Tuple> mut = getMuxUID2Tuples(uid);
		if (mut.isEmpty()) {
			return Collections.emptySet();
		}
		Set<Mux> muxes = new HashSet<Mux>(mut.size());
		for (MuxMID2Tuple muTup : mut) {
			muxes.add(muTup.getMux());
		}

		return Collections.unmodifiableSet(muxes);
	}

	public final int getNumMuxes(MIDSequence uid) {
		return super.getNumMany(uid);
	}

}
