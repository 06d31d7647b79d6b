/*
 * Wraps one MIDSequence so it can be handled as a project data record, with equality and hash
 * taken from the wrapped sequence.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.PrimaryProjectDataRecordWrapper;

public class MIDSequenceWrapper implements PrimaryProjectDataRecordWrapper<MIDSequence> {

	private transient MIDSequence midSequence;

	public MIDSequenceWrapper(MIDSequence midSequence) {
		this.midSequence = midSequence;
	}

	/**
	 * Two wrappers are equal when their delegates are equal, or when both delegates are null; a
	 * null delegate hashes to 0.
	 */
	public final boolean equals(Object other) {
		if (this == other) return true;

		return (other != null && other instanceof MIDSequenceWrapper &&
				(midSequence != null && midSequence.equals(((MIDSequenceWrapper) other).getDelegate()) ||
				 midSequence == null && ((MIDSequenceWrapper) other).getDelegate() == null));
	}

	public final int hashCode() {
		return midSequence == null ? 0 : midSequence.hashCode();
	}

	public final String getName() {
		return midSequence.getName();
	}

    public final String getValue() {
		return midSequence.getSequence();
	}

	public final MIDSequence getDelegate() {
		return midSequence;
	}

	/**
	 * Changing the delegate changes equals and hashCode, so do not change it while the wrapper
	 * sits in a hashed collection.
	 */
	public final void setDelegate(MIDSequence midSequence) {
		this.midSequence = midSequence;
	}

	public final Class<MIDSequence> getWrappedClass() {
		return MIDSequence.class;
	}
}
