package com.melsato.amplicons.view.computation.coverage;

/**
 * Immutable key made of a read data id, a sample name and an amplicon name. In the match methods
 * an argument of "*" matches any value.
 */
public final class ReadSampleAmplicon {

	/** Argument that matches any value. */
	private static final String WILDCARD = "*";

	private final String read;
	private final String sample;
	private final String amplicon;

	public ReadSampleAmplicon(final String read, final String sample, final String amplicon) {
		this.read = read;
		this.sample = sample;
		this.amplicon = amplicon;
	}

	public String getRead() {
		return read;
	}

	public String getSample() {
		return sample;
	}

	public String getAmplicon() {
		return amplicon;
	}

	/**
	 * @return true when each argument is "*" or equals the matching element
	 */
	public boolean isMatch(final String read, final String sample, final String amplicon) {
		return matches(read, this.read) && matches(sample, this.sample) && matches(amplicon, this.amplicon);
	}

	/**
	 * Read only; sample and amplicon are ignored.
	 */
	public boolean isMatchRead(final String read) {
		return matches(read, this.read);
	}

	/**
	 * Sample only; read and amplicon are ignored.
	 */
	public boolean isMatchSample(final String sample) {
		return matches(sample, this.sample);
	}

	private static boolean matches(final String pattern, final String value) {
		// The wildcard applies to the argument only. A stored "*" is literal: only the argument
		// "*" matches it.
		if (WILDCARD.equals(pattern)) {
			return true;
		}
		// A null argument matches only a null value and is never a wildcard.
		return pattern == null ? value == null : pattern.equals(value);
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ReadSampleAmplicon)) {
			return false;
		}
		final ReadSampleAmplicon that = (ReadSampleAmplicon) other;
		// Exact comparison with no wildcard, so equal keys also hash alike.
		return same(read, that.read) && same(sample, that.sample) && same(amplicon, that.amplicon);
	}

	private static boolean same(final String a, final String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Combines the three hashes with the usual factor 31, nulls counting as 0, in the same
		// order as equals compares them.
		int result = read == null ? 0 : read.hashCode();
		result = 31 * result + (sample == null ? 0 : sample.hashCode());
		result = 31 * result + (amplicon == null ? 0 : amplicon.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "ReadSampleAmplicon{read='" + read + "', sample='" + sample + "', amplicon='" + amplicon + "'}";
	}
}
