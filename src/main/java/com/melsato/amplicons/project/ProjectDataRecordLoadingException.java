/*
 * Checked exception for failures while loading project data records. It carries a Cause category,
 * which defaults to OTHER, and an optional causeValue.
 */
package com.melsato.amplicons.project;

public class ProjectDataRecordLoadingException extends Exception {

	public	enum Cause {
		CLASS_TAG,
		FIELD_TAG,
		OTHER
	}
	private Cause cause = Cause.OTHER;
	private String causeValue = null;
	
	
	public ProjectDataRecordLoadingException(String message) {
		this(message, Cause.OTHER);
	}
	public ProjectDataRecordLoadingException(String message, Cause cause) {
		this(message, cause, null);
	}
	public ProjectDataRecordLoadingException(String message, Cause cause, String causeValue) {
		super(message);
		this.cause = cause;
		this.causeValue = causeValue;
	}
	
	@Override
	public final String toString () {
		// For example, cause FIELD_TAG with value x ends in "Cause=FIELD_TAG - x]"; a null
		// causeValue drops the dash part.
		return "[" + getClass() + ": " + 
				getLocalizedMessage() + 
				", Cause=" + cause + 
				((causeValue == null) ? "" : " - " + causeValue) +
				"]";
	}
	
	
}
