package com.melsato.amplicons.view.cells;

/**
 * A sequence shown in a table cell and edited with a {@link PopupSequenceEditor}, together with
 * the position number of its first character (normally 1).
 */
public final class PopupSequenceRecord {

	/**
	 * Immutable: both fields are final and set only in the constructor.
	 */
	private final String sequence;
	private final int startPosition;

	/**
	 * Numbers the sequence from 1.
	 * 
	 * @param sequence the sequence; may be null
	 */
	public PopupSequenceRecord(final String sequence) {
		// The single-argument form always starts numbering at 1.
		this(sequence, 1);
	}

	/**
	 * @param sequence the sequence; may be null
	 * @param startPosition position number of the first character
	 */
	public PopupSequenceRecord(final String sequence, final int startPosition) {
		this.sequence = sequence;
		// Any int is accepted as the start, including 0 or negative values.
		this.startPosition = startPosition;
	}

	/**
	 * @return the sequence; may be null
	 */
	public String getSequence() {
		return sequence;
	}

	/**
	 * @return position number of the first character
	 */
	public int getStartPosition() {
		return startPosition;
	}

	/** The cell text: the sequence, or "" when there is none. */
	@Override
	public String toString() {
		return sequence == null ? "" : sequence;
	}
}
