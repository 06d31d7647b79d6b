/*
 * Back-index from a MID sequence to the mux-MID1 tuples that refer to it. getMuxes turns those
 * tuples into their muxes.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxMID1Tuple;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MID1ToMuxMID1Tuple extends OneToMany<MIDSequence, MuxMID1Tuple> {

	public final Set<MuxMID1Tuple> getMuxUID1Tuples(MIDSequence uid) {
		return super.getMany(uid);
	}

	public final int getNumMuxUID1Tuples(MIDSequence uid) {
		return super.getNumMany(uid);
	}

	/**
	 * Tuples that share a mux add it once. The result is a new read-only set, or the shared empty
	 * set when the MID has no tuples.
	 */
	public final Set<Mux> getMuxes(MIDSequence uid) {
		Set<MuxMID1Tuple> mut = getMuxUID1Tuples(uid);
		if (mut.isEmpty()) {
			return Collections.emptySet();
		}
		Set<Mux> muxes = new HashSet<Mux>(mut.size());
		for (MuxMID1Tuple muTup : mut) {
			muxes.add(muTup.getMux());
		}

		return Collections.unmodifiableSet(muxes);
	}

	public final int getNumMuxes(MIDSequence uid) {
		return super.getNumMany(uid);
	}

}
