/*
 * Collects coverage entries, each a read, sample and amplicon with forward and reverse counts, and
 * answers lookups over them. A CoverageModelPopulator fills the model through add, after which
 * create deduplicates and sorts the id lists. Queries then filter the entry map's keys, and
 * statistics are summed through the AlignmentSum subclasses below.
 */
package com.melsato.amplicons.view.computation.coverage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CoverageModel {
	
	/**
	 * The three id lists get one element per add call, so they hold duplicates until prepare runs.
	 */
	private final List<String> reads = new ArrayList<String>(100);
	private final List<String> samples = new ArrayList<String>(100);
	private final List<String> amplicons = new ArrayList<String>(100);
	/**
	 * Keyed by the read/sample/amplicon triple; adding the same triple twice keeps only the later
	 * counts.
	 */
	private final Map<ReadSampleAmplicon, Alignment> triTuple = new HashMap<ReadSampleAmplicon, Alignment>(100);

	/**
	 * This is the only way to build a model. fill must finish before prepare, since prepare sorts
	 * and deduplicates whatever the populator added.
	 */
	public static CoverageModel create(final CoverageModelPopulator coverageModelPopulator) {
		final CoverageModel model = new CoverageModel();
		coverageModelPopulator.fill(model);
		model.prepare();
		return model;
	}

	private CoverageModel() {
	}

	public Iterable<ReadSampleAmplicon> getAssociations() {
		return Collections.unmodifiableSet(triTuple.keySet());
	}

	private void prepare() {
		prepare(reads);
		prepare(samples);
		prepare(amplicons);
	}

	/**
	 * Deduplicates and sorts the list in place, so callers that ignore the returned unmodifiable
	 * view still see the change. Example: [s2, s1, s2] becomes [s1, s2].
	 */
	private List<String> prepare(final List<String> list) {
		removeDuplicates(list);
		Collections.sort(list);
		return Collections.unmodifiableList(list);
	}

	protected void add(final String read, final String sample, final String amplicon, final int forward,
			final int reverse) {
		reads.add(read);
		samples.add(sample);
		amplicons.add(amplicon);
		triTuple.put(new ReadSampleAmplicon(read, sample, amplicon), new Alignment(forward, reverse));
	}

	private static <T> void removeDuplicates(final List<T> list) {
		// A HashSet drops duplicates but loses order, which is why prepare sorts afterwards.
		final Collection<T> set = new HashSet<T>(list);
		list.clear();
		list.addAll(set);
	}

	/**
	 * Built from the entry map's keys rather than the reads list, then deduplicated and sorted.
	 */
	public List<String> getReads() {
		final List<String> ids = new ArrayList<String>(100);
		for (final ReadSampleAmplicon tuple : getAssociations()) {
			ids.add(tuple.getRead());
		}
		return prepare(ids);
	}

	public List<String> getSamples() {
		return Collections.unmodifiableList(samples);
	}

	public List<String> getAmplicons() {
		return Collections.unmodifiableList(amplicons);
	}

	/**
	 * Collects the samples of entries that isMatchRead accepts for this read id, returned sorted
	 * and distinct.
	 */
	public List<String> getSamples(final String readID) {
		final List<String> ids = new ArrayList<String>(100);
		for (final ReadSampleAmplicon tuple : getAssociations()) {
			if (tuple.isMatchRead(readID)) {
				ids.add(tuple.getSample());
			}
		}
		return prepare(ids);
	}

	public List<String> getAmplicons(final String readID, final String sampleID) {
		final List<String> ids = new ArrayList<String>(100);
		for (final ReadSampleAmplicon tuple : getAssociations()) {
			// Passes "*" as the amplicon argument while matching read and sample.
			if (tuple.isMatch(readID, sampleID, "*")) {
				ids.add(tuple.getAmplicon());
			}
		}
		return prepare(ids);
	}
	
	public List<String> getAmplicons(final String sampleID) {
		final List<String> ids = new ArrayList<String>(100);
		for (final ReadSampleAmplicon tuple : getAssociations()) {
			if (tuple.isMatchSample(sampleID)) {
				ids.add(tuple.getAmplicon());
			}
		}
		return prepare(ids);
	}

	/**
	 * Each call builds a new summer and scans all entries, so the cost grows with the entry count.
	 */
	public double getForRead(final String read, AlignmentStat alignmentStat) {
		return new AlignmentSumByRead(triTuple, alignmentStat).call(read);
	}

	public double getForSample(final String sample, AlignmentStat alignmentStat) {
		return new AlignmentSumBySample(triTuple, alignmentStat).call(sample);
	}

	public double getForAmplicon(final String amplicon, AlignmentStat alignmentStat) {
		return new AlignmentSumByAmplicon(triTuple, alignmentStat).call(amplicon);
	}

	private static class AlignmentSumByRead extends AlignmentSum {
		protected AlignmentSumByRead(final Map<ReadSampleAmplicon, Alignment> triTuple, final AlignmentStat alignmentStat) {
			super(triTuple, alignmentStat);
		}

		@Override
		protected String getTupleElement(final ReadSampleAmplicon triTuple) {
			return triTuple.getRead();
		}
	}

	private static class AlignmentSumBySample extends AlignmentSum {
		protected AlignmentSumBySample(final Map<ReadSampleAmplicon, Alignment> triTuple, final AlignmentStat alignmentStat) {
			super(triTuple, alignmentStat);
		}

		@Override
		protected String getTupleElement(final ReadSampleAmplicon triTuple) {
			return triTuple.getSample();
		}
	}

	private static class AlignmentSumByAmplicon extends AlignmentSum {

		protected AlignmentSumByAmplicon(final Map<ReadSampleAmplicon, Alignment> triTuple,
				final AlignmentStat alignmentStat) {
			super(triTuple, alignmentStat);
		}

		@Override
		protected String getTupleElement(final ReadSampleAmplicon triTuple) {
			return triTuple.getAmplicon();
		}
	}
}
