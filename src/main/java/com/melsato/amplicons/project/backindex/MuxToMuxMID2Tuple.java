/*
 * Back-index from a mux to its mux-MID2 tuples. getUID2s turns those tuples into their MID
 * sequences.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxMID2Tuple;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MuxToMuxMID2Tuple extends OneToMany<Mux, MuxMID2Tuple> {

	public final Set<MuxMID2Tuple> getMuxUID2Tuples(Mux m) {
		return super.getMany(m);
	}

	public final int getNumMuxUID2Tuples(Mux m) {
		return super.getNumMany(m);
	}

	/**
	 * Tuples that share a MID add it once. The result is a new read-only set, or the shared empty
	 * set when the mux has no tuples.
	 */
	public final Set<MIDSequence> getUID2s(Mux m) {
		Set<MuxMID2Tuple> mut = getMuxUID2Tuples(m);
		if (mut.isEmpty()) {
			return Collections.emptySet();
		}
		Set<MIDSequence> uid2s = new HashSet<MIDSequence>(mut.size());
		for (MuxMID2Tuple muTup : mut) {
			uid2s.add(muTup.getMID());
		}

		return Collections.unmodifiableSet(uid2s);
	}

	public final int getNumUID2s(Mux m) {
		return super.getNumMany(m);
	}

}
