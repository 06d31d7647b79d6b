/*
 * Back-index from a mux to its mux-MID1 tuples. getMID1s turns those tuples into their MID
 * sequences.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxMID1Tuple;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MuxToMuxMID1Tuple extends OneToMany<Mux, MuxMID1Tuple> {

	public Set<MuxMID1Tuple> getMuxMID1Tuples(Mux m) {
		return super.getMany(m);
	}

	public int getNumMuxMID1Tuples(Mux m) {
		return super.getNumMany(m);
	}

	/**
	 * Tuples that share a MID add it once. The result is a new read-only set, or the shared empty
	 * set when the mux has no tuples.
	 */
	public Set<MIDSequence> getMID1s(Mux m) {
		Set<MuxMID1Tuple> mut = getMuxMID1Tuples(m);
		if (mut.isEmpty()) {
			return Collections.emptySet();
		}
		Set<MIDSequence> uid1s = new HashSet<MIDSequence>(mut.size());
		for (MuxMID1Tuple muTup : mut) {
			uid1s.add(muTup.getMID());
		}

		return Collections.unmodifiableSet(uid1s);
	}

	public int getNumMID1s(Mux m) {
		return super.getNumMany(m);
	}

}
