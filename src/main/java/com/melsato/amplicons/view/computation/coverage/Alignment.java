package com.melsato.amplicons.view.computation.coverage;

/**
 * Forward and reverse alignment counts of one read/sample/amplicon triple.
 */
final class Alignment {

	private final int forward;
	private final int reverse;

	Alignment(final int forward, final int reverse) {
		this.forward = forward;
		this.reverse = reverse;
	}

	int getForward() {
		return forward;
	}

	int getReverse() {
		return reverse;
	}

	/**
	 * @return forward plus reverse
	 */
	int getAligned() {
		// The sum of the two counts as given; both fractions divide by it.
		return forward + reverse;
	}

	/**
	 * @return the forward share of the aligned total as a fraction 0..1; 0 when nothing aligned
	 */
	double getForwardPercent() {
		return fraction(forward);
	}

	/**
	 * @return the reverse share of the aligned total as a fraction 0..1; 0 when nothing aligned
	 */
	double getReversePercent() {
		return fraction(reverse);
	}

	private double fraction(final int count) {
		final int aligned = getAligned();
		// A zero total returns 0 instead of NaN. The cast avoids integer division, so forward 3
		// with reverse 1 gives 0.75 and 0.25.
		return aligned == 0 ? 0.0 : (double) count / aligned;
	}

	@Override
	public String toString() {
		return "Alignment{forward=" + forward + ", reverse=" + reverse + '}';
	}
}
