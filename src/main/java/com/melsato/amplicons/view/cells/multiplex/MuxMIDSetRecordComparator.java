/*
 * Orders MID set records by set size: records with the same specifier compare their editable sets,
 * and mixed records compare MID1 sizes first, then MID2 sizes.
 */
package com.melsato.amplicons.view.cells.multiplex;

import java.util.Comparator;

public class MuxMIDSetRecordComparator implements Comparator<MuxMIDSetRecord> {

	@Override
	public final int compare(MuxMIDSetRecord o1, MuxMIDSetRecord o2) {
		if (o1.getMIDSpecifier() == o2.getMIDSpecifier()) {
			return sign(o1.getMIDSet().size(), o2.getMIDSet().size());
		} else {
			int startSign = sign(o1.getMID1Set().size(), o2.getMID1Set().size());
			if (startSign == 0) {
				return sign(o1.getMID2Set().size(), o2.getMID2Set().size());
			}
			return startSign;
		}
	}

	/**
	 * Returns -1, 0 or 1; for example, sign(2, 5) is -1.
	 */
	private int sign(int x, int y) {
		return x == y ? 0 : (x < y ? -1 : 1);
	}
}
