/*
 * Orders records lexicographically by sequence; a null sequence sorts before any non-null one, and
 * two nulls are equal.
 */
package com.melsato.amplicons.view.cells;

import java.util.Comparator;

public class PopupSequenceRecordComparator implements Comparator<PopupSequenceRecord> {

	@Override
	public final int compare(PopupSequenceRecord o1, PopupSequenceRecord o2) {
		String seq1 = o1.getSequence();
		String seq2 = o2.getSequence();
		
		return (seq1 == null ? (seq2 == null ? 0 : -1) : (seq2 == null ? 1 : seq1.compareTo(seq2)));
	}

	
}
