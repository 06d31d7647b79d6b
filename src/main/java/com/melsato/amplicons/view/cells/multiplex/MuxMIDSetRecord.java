/*
 * Keeps, for one Mux, an editable set of MID sequences from either its MID1 or its MID2 side,
 * chosen by midSpec, plus an unmodifiable wrapper around the set the mux returns for the other
 * side. resetMIDSet refills the editable set from the mux. getMID1Set and getMID2Set use the
 * specifier to decide which of the two sets answers. toString turns the editable set's size into a
 * short count label.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MuxMIDSetRecord {

	private static final Log log = LogFactory.getLog(MuxMIDSetRecord.class);

	public static enum MIDSpecifier {
		MID1, MID2
	}

	private Mux mux;
	private MIDSpecifier midSpec;
	private String label;
	private Set<MIDSequence> midSet;
	private Set<MIDSequence> otherMIDSet;

	public MuxMIDSetRecord(Mux mux, MIDSpecifier uidSpec, String label) {
		super();
		this.mux = mux;
		this.midSpec = uidSpec;
		this.label = label;
		// An empty set must be installed first, because resetMIDSet starts by calling clear() on
		// midSet and would fail on null.
		setMIDSet(new HashSet<MIDSequence>());
		resetMIDSet();
	}

	/**
	 * The editable set is cleared and refilled in place, so a set installed through setMIDSet is
	 * the one refilled. otherMIDSet is only assigned while it is still null, so later resets keep
	 * the wrapper made on the first call.
	 */
	public final void resetMIDSet() {
		midSet.clear();
		switch (midSpec) {
			case MID1 :
				midSet.addAll(mux.getMID1Sequences());
				if (otherMIDSet == null) {
					otherMIDSet = Collections.unmodifiableSet(mux
							.getMID2Sequences());
				}
				break;
			case MID2 :
				midSet.addAll(mux.getMID2Sequences());
				if (otherMIDSet == null) {
					otherMIDSet = Collections.unmodifiableSet(mux
							.getMID1Sequences());
				}
				break;
			default :
				log.error("Should never get here");
		}
	}

	@Override
	public final String toString() {
		final int size = midSet.size();
		// For example, 0 gives an empty string, 1 gives "1 MID" and 3 gives "3 MIDs".
		switch (size) {
			case 0 :
				return "";
			case 1 :
				return "" + size + " MID";
			default :
				return "" + size + " MIDs";
		}
	}

	public final Mux getMux() {
		return mux;
	}

	public final Set<MIDSequence> getMIDSet() {
		return midSet;
	}

	public final void setMIDSet(Set<MIDSequence> uidSet) {
		this.midSet = uidSet;
	}

	public final Set<MIDSequence> getOtherMIDSet() {
		return otherMIDSet;
	}

	/**
	 * For a MID2 record this returns the unmodifiable other-side wrapper, not the editable set;
	 * getMID2Set mirrors this.
	 */
	public final Set<MIDSequence> getMID1Set() {
		switch (midSpec) {
			case MID1 :
				return getMIDSet();
			default :
				return getOtherMIDSet();
		}
	}

	public final Set<MIDSequence> getMID2Set() {
		switch (midSpec) {
			case MID2 :
				return getMIDSet();
			default :
				return getOtherMIDSet();
		}
	}

	public final String getLabel() {
		return label;
	}

	public final MIDSpecifier getMIDSpecifier() {
		return midSpec;
	}

	public final boolean isMID1Record() {
		return midSpec == MIDSpecifier.MID1;
	}

	public final boolean isMID2Record() {
		return midSpec == MIDSpecifier.MID2;
	}
}
