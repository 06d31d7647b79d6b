/*
 * Sums one chosen alignment statistic over every read/sample/amplicon entry whose selected key
 * part equals a given id. Subclasses pick the key part through getTupleElement, and the static
 * table maps each statistic to its Alignment getter.
 */
package com.melsato.amplicons.view.computation.coverage;

import com.melsato.F1;

import java.util.EnumMap;
import java.util.Map;

abstract class AlignmentSum implements F1<String, Double> {

	/**
	 * Holds one getter for each of the five AlignmentStat constants, so getValue finds an entry
	 * for any statistic.
	 */
	private static final Map<AlignmentStat, F1<Alignment, Double>> STAT_GETTER;

	static {
		STAT_GETTER = new EnumMap<AlignmentStat, F1<Alignment, Double>>(AlignmentStat.class);
		STAT_GETTER.put(AlignmentStat.Forward, new F1<Alignment, Double>() {
			@Override
			public Double call(final Alignment alignment) {
				return (double) alignment.getForward();
			}
		});
		STAT_GETTER.put(AlignmentStat.Reverse, new F1<Alignment, Double>() {
			@Override
			public Double call(final Alignment alignment) {
				return (double) alignment.getReverse();
			}
		});
		STAT_GETTER.put(AlignmentStat.Total, new F1<Alignment, Double>() {
			@Override
			public Double call(final Alignment alignment) {
				return (double) alignment.getAligned();
			}
		});
		STAT_GETTER.put(AlignmentStat.ForwardPercent, new F1<Alignment, Double>() {
			@Override
			public Double call(final Alignment alignment) {
				return alignment.getForwardPercent();
			}
		});
		STAT_GETTER.put(AlignmentStat.ReversePercent, new F1<Alignment, Double>() {
			@Override
			public Double call(final Alignment alignment) {
				return alignment.getReversePercent();
			}
		});
	}

	private final AlignmentStat alignmentStat;
	private final Map<ReadSampleAmplicon, Alignment> triTuple;

	AlignmentSum(final Map<ReadSampleAmplicon, Alignment> triTuple, final AlignmentStat alignmentStat) {
		this.alignmentStat = alignmentStat;
		this.triTuple = triTuple;
	}

	abstract String getTupleElement(ReadSampleAmplicon triTuple);

	@Override
	public Double call(final String read) {
		double sum = 0;
		for (final Map.Entry<ReadSampleAmplicon, Alignment> readSampleAmpliconCountEntry : triTuple.entrySet()) {
			if (getTupleElement(readSampleAmpliconCountEntry.getKey()).equals(read)) {
				sum += getValue(readSampleAmpliconCountEntry.getValue());
			}
		}
		return sum;
	}

	protected double getValue(final Alignment alignment) {
		return STAT_GETTER.get(alignmentStat).call(alignment);
	}
}
