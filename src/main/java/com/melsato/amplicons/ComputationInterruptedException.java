/*
 * Checked exception carrying an optional message; the no-argument form leaves the message null.
 */
package com.melsato.amplicons;

public class ComputationInterruptedException extends Exception {
	private static final long serialVersionUID = 5369599343610085999L;

	public ComputationInterruptedException() {
		this(null);
	}

	public ComputationInterruptedException(final String message) {
		super(message);
	}
}
