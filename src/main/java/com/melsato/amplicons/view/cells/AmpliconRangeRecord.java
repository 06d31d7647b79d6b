/*
 * Holds one end of an amplicon's target range for display. The record copies the amplicon's target
 * start and end at construction and shows either the start or the end, depending on its flag. The
 * setters change only these copies, never the amplicon. AmpliconRangeRecordComparator orders
 * records by the copies.
 */
package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.Amplicon;

public class AmpliconRangeRecord {

	private Amplicon amplicon;
	private boolean isStart;
	private String label;

	private int targetStart;
	private int targetEnd;
	
	static final int INVALID_RANGE = -1;
	
	public AmpliconRangeRecord(Amplicon amplicon, boolean isStart, String label) {
		this.amplicon = amplicon;
		this.isStart = isStart;
		this.label = label;
		targetStart = amplicon.getTargetStart();
		targetEnd = amplicon.getTargetEnd();
	}
	
	/**
	 * Picks the start when isStart is set, otherwise the end. Any value of zero or below shows as
	 * an empty string: an end of 0 gives "" and a start of 120 gives "120".
	 */
	public final String toString() {
		int position = isStart ? targetStart : targetEnd;
		return position <= 0 ? "" : Integer.toString(position);
	}

	public final Amplicon getAmplicon() { return amplicon; }
	public final int getTargetEnd() { return targetEnd; }
	public final void setTargetEnd(int end) { targetEnd = end; }

	public final boolean isStart() { return isStart; }
	public final void setStart(boolean isStart) { this.isStart = isStart; }

	public final int getTargetStart() { return targetStart; }
	public final void setTargetStart(int start) { targetStart = start; }

	public final String getLabel() { return label; }
	
}
