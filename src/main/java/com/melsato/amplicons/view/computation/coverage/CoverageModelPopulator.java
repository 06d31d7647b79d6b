/*
 * Feeds entries into a CoverageModel. fill stores the model, then the subclass's addAll calls add
 * for each entry.
 */
package com.melsato.amplicons.view.computation.coverage;

public abstract class CoverageModelPopulator {
	private CoverageModel model;

	public void fill(final CoverageModel model) {
		this.model = model;
		addAll();
	}

	public abstract void addAll();

	/**
	 * Works only once fill has set the model.
	 */
	public void add(final String read, final String sample, final String amplicon, final int forward, final int reverse) {
		model.add(read, sample, amplicon, forward, reverse);
	}

}
