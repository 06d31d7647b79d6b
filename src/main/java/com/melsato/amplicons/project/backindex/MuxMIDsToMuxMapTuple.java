/*
 * Finds the mux map tuple stored for a mux and its two MID sequences. The key is a triplet that
 * matches only the same three objects. Put and remove throw away the previous value that the
 * inherited methods return.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxMapTuple;

public class MuxMIDsToMuxMapTuple
		extends
		ContentTripletToOne<Mux, MIDSequence, MIDSequence, MuxMapTuple> {

	public final MuxMapTuple getMuxMapTuple(Mux m, MIDSequence uid1,
			MIDSequence uid2) {
		return super.get(m, uid1, uid2);
	}

	public final void putMuxMapTuple(Mux m, MIDSequence uid1, MIDSequence uid2,
			MuxMapTuple mmt) {
		super.put(m, uid1, uid2, mmt);
	}

	public final void removeMuxMapTuple(Mux m, MIDSequence uid1,
			MIDSequence uid2) {
		super.remove(m, uid1, uid2);
	}
}
