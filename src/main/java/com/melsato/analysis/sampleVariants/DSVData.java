/*
 * Holds forward and reverse read counts and depths plus a read type for one detected sample
 * variant, with a validity flag. Each constructor fills the fields and then calls validate(). The
 * setters change fields without recomputing the flag, so isValid() reflects the values as they
 * were at construction.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;

public class DSVData {
	private int forwardCount = 0;
	private int forwardDepth = 0;
	private int reverseCount = 0;
	private int reverseDepth = 0;
	/**
	 * -1 means no read type was given.
	 */
	private int readType = -1;
	private boolean valid = false;

	public DSVData() {
		// Default values leave the data marked as invalid
	}

	/**
	 * Copies the tuple and calls validate() to set isValid().
	 */
	public DSVData(final DetectedSampleVariantTuple dsvt) {
		forwardCount = dsvt.getForwardCount();
		forwardDepth = dsvt.getForwardDepth();
		readType = dsvt.getReadType();
		reverseCount = dsvt.getReverseCount();
		reverseDepth = dsvt.getReverseDepth();
		validate();
	}

	/**
	 * A 4-element array has no read type, so readType stays -1. Any other length is read in the
	 * order fc, fd, rt, rc, rd, and an array shorter than 5 throws ArrayIndexOutOfBoundsException.
	 */
	public DSVData(final int[] data) {
		if(data.length == 4) {
			forwardCount = data[0];
			forwardDepth = data[1];
			readType = -1;
			reverseCount = data[2];
			reverseDepth = data[3];
		} else {
			// Length is expected to be 5
			forwardCount = data[0];
			forwardDepth = data[1];
			readType = data[2];
			reverseCount = data[3];
			reverseDepth = data[4];
		}
		validate();
	}

	public DSVData(final int fc, final int fd, final int rt, final int rc, final int rd) {
		forwardCount = fc;
		forwardDepth = fd;
		readType = rt;
		reverseCount = rc;
		reverseDepth = rd;
		validate();
	}

	/**
	 * Valid means no negative value, neither count above its depth, and at least one depth above
	 * zero. For example fc 3, fd 10, rc 0, rd 0 is valid, while all zeros or fc 4 with fd 2 is
	 * not. The read type is never checked.
	 */
	private void validate() {
		if(forwardDepth < 0) {
			valid = false;
			return;
		}
		if(forwardCount < 0) {
			valid = false;
			return;
		}
		if(reverseDepth < 0) {
			valid = false;
			return;
		}
		if(reverseCount < 0) {
			valid = false;
			return;
		}
		if(forwardCount > forwardDepth) {
			valid = false;
			return;
		}
		if(reverseCount > reverseDepth) {
			valid = false;
			return;
		}
		if(forwardDepth > 0) {
			valid = true;
			return;
		}
		if(reverseDepth > 0) {
			valid = true;
			return;
		}
		valid = false;
	}
	
	public final boolean isValid() {
		return valid;
	}

	@Override
	public final String toString() {
		// The read type and validity flag are left out of this text.
		return "fc:" + forwardCount + " fd:" + forwardDepth + " rc:" + reverseCount + " rd:" + reverseDepth;
	}

	public final int getReadType() {
		return readType;
	}
	public final void setReadType(final int readType) {
		this.readType = readType;
	}
	public final int getForwardCount() {
		return forwardCount;
	}
	public final void setForwardCount(final int forwardCount) {
		this.forwardCount = forwardCount;
	}
	public final int getForwardDepth() {
		return forwardDepth;
	}
	public final void setForwardDepth(final int forwardDepth) {
		this.forwardDepth = forwardDepth;
	}
	public final int getReverseCount() {
		return reverseCount;
	}
	public final void setReverseCount(final int reverseCount) {
		this.reverseCount = reverseCount;
	}
	public final int getReverseDepth() {
		return reverseDepth;
	}
	public final void setReverseDepth(final int reverseDepth) {
		this.reverseDepth = reverseDepth;
	}

}
