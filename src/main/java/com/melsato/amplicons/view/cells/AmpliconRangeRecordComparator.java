/*
 * Orders AmpliconRangeRecords by their copied target positions. Two start records compare by start
 * and two end records by end. A mixed pair compares by start, with end as the tie-break.
 */
package com.melsato.amplicons.view.cells;

import java.util.Comparator;

public class AmpliconRangeRecordComparator implements Comparator<AmpliconRangeRecord> {
	
	public final int compare(AmpliconRangeRecord o1, AmpliconRangeRecord o2) {

		boolean o1Start = o1.isStart();
		boolean o2Start = o2.isStart();
		
		if (o1Start && o2Start) {
			return sign(o1.getTargetStart(), o2.getTargetStart());
		} else if (!o1Start && !o2Start) {
			return sign(o1.getTargetEnd(), o2.getTargetEnd());
		}

		int startSign = sign(o1.getTargetStart(), o2.getTargetStart());
		if (startSign == 0) {
			return sign(o1.getTargetEnd(), o2.getTargetEnd());
		}
		return startSign;

	}
	
	/**
	 * Compares two decimal strings numerically. Integer.parseInt throws NumberFormatException on
	 * null or non-numeric input.
	 */
	public final int compare(String s1, String s2) {
		int v1 = Integer.parseInt(s1);
		int v2 = Integer.parseInt(s2);
		return sign(v1, v2);
	}
	
	/**
	 * Returns -1, 0 or 1 by direct comparison. This avoids the int overflow that x - y could give
	 * for far-apart values.
	 */
	private int sign(int x, int y) {
		return (x == y) ? 0 : (x < y) ? -1 : 1;
	}
	
}
