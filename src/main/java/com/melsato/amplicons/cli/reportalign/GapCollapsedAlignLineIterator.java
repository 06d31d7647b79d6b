package com.melsato.amplicons.cli.reportalign;

import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.ProgressModel;
import com.melsato.StringUtilities;
import com.melsato.amplicons.cli.NucleotideCharSequence;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.analysis.AlignGroup;
import com.melsato.analysis.AlignGroupParser;
import com.melsato.analysis.AlignGroupParserBase;
import com.melsato.analysis.AlignLine;
import com.melsato.analysis.AlignMeta;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GapCollapsedAlignLineIterator
implements ResettableIterator<AlignLineLite> {

	private static final Log LOG =
		LogFactory.getLog(GapCollapsedAlignLineIterator.class);

	private static final String LINE_SEPARATOR =
			System.getProperty("line.separator");

	/**
	 * True when the lines come from an in-memory parser (GUI) instead of
	 * being re-parsed from the alignment file (CLI).
	 */
	private boolean callerIsGUI = false;

	/**
	 * Setting this flag indicates the caller must compress the alignments.
	 */
	private final boolean mustCompressAlignments;

	/**
	 * Used for CLI mode - repeated parsing from start to finish.
	 */
	private AlignGroup alignGroup;
	private File alignmentFile;
	private Collection<Amplicon> ampliconFilterSet;

	/**
	 * Used for GUI browsing. Input is the parsed lines in memory.
	 */
	private AlignGroupParserBase memoryParser;

	/**
	 * Location of left amplicon boundary on the collapsed alignment.
	 * 0-based offset from start of alignment.
	 */
	private int ampliconExtremaLeftOffset;

	/**
	 * Same as above but for the right side.
	 */
	private int ampliconExtremaRightOffset;

	/**
	 * Structure containing validated and rejected gaps.
	 */
	private GapInformation gapInfo;

	/**
	 * An optimization - saves calls when we know we need to do no work.
	 * A value of (-1) means no validated gaps in the alignment.
	 */
	private int gapExtremaLeft = -1;

	/**
	 * An optimization - saves calls when we know we need to do no work.
	 * A value of (-1) means no validated gaps in the alignment.
	 */
	private int gapExtremaRight = -1;

	/**
	 * Pointer to the state the inner iterator.
	 */
	private Iterator<AlignLine> parserState;

	/**
	 * True indicates items are queued up.
	 */
	private boolean hasNextItem = false;

	/**
	 * The next item in the queue. Sole type of exchanged item.
	 */
	private AlignLineLite nextItem = null;

	/**
	 * The input is the underlying file with knowledge of amplicon rejects.
	 * 
	 * @param alignGroup used only for repeated parsing of alignment (CLI)
	 * @param alignmentFile the alignment file to parse
	 * @param ampliconFilterSet the amplicons of interest to browse
	 * @param mustCompressAlignments
	 * @throws IOException
	 */
	public GapCollapsedAlignLineIterator(
			final AlignGroup alignGroup,
			final File alignmentFile,
			final Collection<Amplicon> ampliconFilterSet,
			final boolean mustCompressAlignments)
	throws IOException {

		this.callerIsGUI = false;
		this.mustCompressAlignments = mustCompressAlignments;

		this.alignGroup = alignGroup;
		this.alignmentFile = alignmentFile;
		this.ampliconFilterSet = ampliconFilterSet;

		final ProgressModel progressAdapter = null;
		final boolean mustInternString = false;
		// First of two full passes over the file in CLI mode. This pass finds the gaps, and
		// reset() opens a fresh parser for the lines themselves.
		FileInputIterator<AlignLine> it =
		new AmpliconFilteredAlignGroupParser(
				new AlignGroupParser(
					alignGroup,
					progressAdapter,
					alignmentFile,
					mustInternString),
				ampliconFilterSet);
		gapInfo = getGaps(it);
		// The extrema stay -1 when no gap is validated. calcNext then passes lines through
		// uncollapsed, so removeGaps never sees the -1.
		if (gapInfo.getValidated().size() > 0) {
			gapExtremaLeft = gapInfo.getValidated().getFirst().intValue();
			gapExtremaRight = gapInfo.getValidated().getLast().intValue();
		}

		if (LOG.isTraceEnabled()) {
			// A separate parser is used because gapsToString needs the reference line, and the
			// first parser has already been consumed and closed by getGaps.
			it =
			new AmpliconFilteredAlignGroupParser(
					new AlignGroupParser(
						alignGroup,
						progressAdapter,
						alignmentFile,
						mustInternString),
					ampliconFilterSet);
			if (it.hasNext()) {
				AlignLine alignLine = it.next();
				it.close();
				String dump = gapsToString(gapInfo.getValidated(), alignLine);
				LOG.trace(dump);
				LOG.trace("Rejected gap offsets (0-based) "
						+ gapInfo.getRejected());
			}
		}

		// Must follow getGaps, because the extrema are mapped onto the collapsed reference built
		// from the validated gaps.
		Pair<Integer, Integer> p =
			calcAmpliconExtrema(this.ampliconFilterSet, gapInfo.getRefSeqCollapsed());
		this.ampliconExtremaLeftOffset = p.getFirst().intValue();
		this.ampliconExtremaRightOffset = p.getSecond().intValue();

		// Primes the first item, so hasNext() is correct right after construction.
		reset();
	}

	/**
	 * In this model the input is the buffered input.
	 * 
	 * @param memoryParser the parsed lines in memory
	 * @param ampliconFilterSet the amplicons of interest to browse
	 */
	public GapCollapsedAlignLineIterator(
			final AlignGroupParserBase memoryParser,
			final Collection<Amplicon> ampliconFilterSet) {

		this.callerIsGUI = true;

		this.memoryParser = memoryParser;
		this.mustCompressAlignments = true;
		this.ampliconFilterSet = ampliconFilterSet;

		// GUI lines are shifted into the CLI reference-range frame before gap detection, so
		// offsets match the ones removeGaps later sees through the same filter.
		FileInputIterator<AlignLine> it =
			new GuiToCliAlignLineFilter(
					new AmpliconFilteredAlignGroupParser(
							this.memoryParser,
							this.ampliconFilterSet));
		gapInfo = getGaps(it);
		if (gapInfo.getValidated().size() > 0) {
			gapExtremaLeft = gapInfo.getValidated().getFirst().intValue();
			gapExtremaRight = gapInfo.getValidated().getLast().intValue();
		}

		if (LOG.isTraceEnabled()) {
			it =
			new GuiToCliAlignLineFilter(
					new AmpliconFilteredAlignGroupParser(
							this.memoryParser,
							this.ampliconFilterSet));

			if (it.hasNext()) {
				AlignLine alignLine = it.next();
				it.close();
				try {
					String dump = gapsToString(gapInfo.getValidated(), alignLine);
					LOG.trace(dump);
				} catch (IOException e) {
					LOG.error(e);
				}
				LOG.trace("Rejected gap offsets (0-based) "
						+ gapInfo.getRejected());
			}
		}

		Pair<Integer, Integer> p =
			calcAmpliconExtrema(this.ampliconFilterSet, gapInfo.getRefSeqCollapsed());
		this.ampliconExtremaLeftOffset = p.getFirst().intValue();
		this.ampliconExtremaRightOffset = p.getSecond().intValue();

		reset();
	}

	/* (non-Javadoc)
	 * @see com.melsato.amplicons.cli.reportalign.ResettableIterator#reset()
	 */
	@Override
	public final void reset() {
		final ProgressModel progressAdapter = null;
		final boolean mustInternString = false;
		try {
			if (this.callerIsGUI) {
				// The shared in-memory parser is closed, presumably rewinding it, before a new
				// filter chain is built over it. A fresh GuiToCliAlignLineFilter also recomputes
				// its translation from the first line.
				this.memoryParser.close();
				this.parserState = new GuiToCliAlignLineFilter(
						new AmpliconFilteredAlignGroupParser(
								this.memoryParser,
								this.ampliconFilterSet));
			} else {
				this.parserState = new AmpliconFilteredAlignGroupParser(
					new AlignGroupParser(
						this.alignGroup,
						progressAdapter,
						this.alignmentFile,
						mustInternString),
					this.ampliconFilterSet);
			}
			calcNext();
		} catch (IOException e) {
			LOG.debug(e);
			// reset() cannot throw IOException under the Iterator contract, so the failure is
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public final GapInformation getGapInfo() {
		return gapInfo;
	}

	/**
	 * @return 0-based reference offset of the left-most validated gap,
	 * or -1 if there is none.
	 */
	public final int getGapExtremaLeft() {
		return gapExtremaLeft;
	}

	/**
	 * @return 0-based reference offset of the right-most validated gap,
	 * or -1 if there is none.
	 */
	public final int getGapExtremaRight() {
		return gapExtremaRight;
	}

	@Override
	public final boolean hasNext() {
		return hasNextItem;
	}

	@Override
	public final AlignLineLite next() {
		// Look-ahead iterator: the item returned was computed on the previous call, and the next
		// one is prepared before returning. Once the input is exhausted, calcNext leaves nextItem
		// as it was, so a null ret can only occur if no item was ever produced.
		final AlignLineLite ret = nextItem;
		calcNext();
		if (null == ret) {
			throw new NoSuchElementException();
		}
		return ret;
	}

	/**
	 * The collapsed reference sequence alignment line is gap compressed:
	 * validated gaps are collapsed out of the sequence, rejected gaps
	 * ('-') remain.
	 * 
	 * Returns the number of rejected gaps found while walking the given
	 * stretch of gapless reference positions on the collapsed reference line.
	 * Adding this count to the input range gives the range on the gap
	 * collapsed reference sequence line.
	 * 
	 * @param startOffsetInclusive 0-based gapless start offset
	 * @param endOffsetInclusive 0-based gapless end offset
	 * @param collapsedRefSeq the collapsed reference sequence
	 * @return number of rejected gaps inside the range
	 */
	public static int getNumRejectedGapsInside(
			final int startOffsetInclusive,
			final int endOffsetInclusive,
			final AlignLineLite collapsedRefSeq) {
		assert startOffsetInclusive <= endOffsetInclusive;

		/**
		 * Convert the 1-based reference range begin into a 0-based offset.
		 */
		int virtualOffset =
			collapsedRefSeq.getGapCollapsedRefRangeBegin() - 1;
		// A range that ends before the collapsed reference begins contains none of its rejected
		// gaps.
		if (endOffsetInclusive < virtualOffset) {
			return 0;
		}

		int numRejectedGapsInside = 0;
		if (startOffsetInclusive < virtualOffset) {
			/**
			 * Trimming on the left beyond the sequence range is irrelevant.
			 * Feign trimming on the left at/before the reference start.
			 */
			numRejectedGapsInside =
				getNumRejectedGapsInside(
						virtualOffset,
						virtualOffset,
						endOffsetInclusive,
						collapsedRefSeq);
		} else {
			numRejectedGapsInside =
				getNumRejectedGapsInside(
						virtualOffset,
						startOffsetInclusive,
						endOffsetInclusive,
						collapsedRefSeq);
		}

		return numRejectedGapsInside;
	}

	/**
	 * Solves coordinates that are equal to or after the start of the
	 * collapsed reference sequence.
	 * 
	 * Note: ignores trimming on left beyond the reference sequence range. Such
	 * trimming always feigns at the left most offset of the reference sequence.
	 */
	private static int getNumRejectedGapsInside(
			final int virtualOffset,
			final int startOffsetInclusive,
			final int endOffsetInclusive,
			final AlignLineLite collapsedRefSeq) {
		assert(virtualOffset <= startOffsetInclusive)
			: "virtualOffset (" + virtualOffset
			+ ") must be <= startOffsetInclusive (" + startOffsetInclusive + ").";

		// Counts the gapless bases still to walk. For example, start 4 and end 6 give a distance
		// of 3.
		int scanGaplessDist = endOffsetInclusive - startOffsetInclusive + 1;

		int scanCollapsedRefSeqOffset = 0;
		int numBPcounted = 0;
		int numGaps = 0;
		CharSequence collapsedRefSeqStr = collapsedRefSeq.getAlignReadCollapsed();
		// Advances past startOffsetInclusive + 1 - virtualOffset bases, so the offset stops one
		// past the start base. Gaps passed on the way are counted here but are not part of the
		// result.
		while (scanCollapsedRefSeqOffset < collapsedRefSeqStr.length()
				&& numBPcounted < startOffsetInclusive + 1 - virtualOffset) {
			if ('-' == collapsedRefSeqStr.charAt(scanCollapsedRefSeqOffset)) {
				numGaps++;
			} else {
				numBPcounted++;
			}
			scanCollapsedRefSeqOffset++;
		}
		assert numBPcounted == startOffsetInclusive + 1 - virtualOffset;
		assert numGaps + numBPcounted == scanCollapsedRefSeqOffset;

		// step back onto the start base
		scanCollapsedRefSeqOffset--;

		/**
		 * Count the number of gaps inserted by the aligner, walking right.
		 * Remove all aligner inserted gaps from the calculated range.
		 */
		int rejectedGaps = 0;
		// Stops at the end of the string if the range runs past the collapsed reference. The count
		// is then only what lies inside the reference.
		while( scanGaplessDist > 0
				&& scanCollapsedRefSeqOffset < collapsedRefSeqStr.length()	) {
			if ('-' == collapsedRefSeqStr.charAt(scanCollapsedRefSeqOffset++)) {
				rejectedGaps++;
			} else {
				scanGaplessDist--;
			}
		}

		return rejectedGaps;
	}

	/**
	 * Map the amplicon extrema onto the gap-collapsed reference sequence.
	 * 
	 * @param amplicons
	 * @param collapsedRefSeq
	 * @return a calculated <left, right> pair of extrema
	 */
	public static Pair<Integer, Integer> calcAmpliconExtrema(
			final Collection<Amplicon> amplicons,
			final AlignLineLite collapsedRefSeq) {

		int minTargetStart = Integer.MAX_VALUE;
		int maxTargetEnd = Integer.MIN_VALUE;
		for (Amplicon amplicon : amplicons) {
			minTargetStart = Math.min(amplicon.getTargetStart(), minTargetStart);
			maxTargetEnd = Math.max(amplicon.getTargetEnd(), maxTargetEnd);
		}
		// An empty amplicon collection leaves the sentinels in place. Without assertions enabled,
		// the offsets below would underflow or be meaningless.
		assert minTargetStart != Integer.MAX_VALUE;
		assert maxTargetEnd != Integer.MIN_VALUE;

		/**
		 * The target coordinates in the data model are 1-based coordinates.
		 * Convert to CPU-native 0-based offsets.
		 */
		int extremaLeftOffset = minTargetStart - 1;
		int extremaRightOffset = maxTargetEnd - 1;
		LOG.trace("Amplicon extrema (0-based offsets, before alignment gaps inserted): "
				+ "LeftOffset, RightOffset = "
				+ extremaLeftOffset + ", "
				+ extremaRightOffset);

		/**
		 * Account for the number of gaps inserted by the aligner before this
		 * range. The first argument says walk is 0-indexed offset to the
		 * gapless reference sequence.
		 */
		int leftRejectedGaps = (0 == extremaLeftOffset) ? 0
			: getNumRejectedGapsInside(0,
						extremaLeftOffset - 1,
						collapsedRefSeq);

		/**
		 * Account for the number of gaps inserted by the aligner inside this
		 * region.
		 */
		int insideRejectedGaps =
			getNumRejectedGapsInside(
					extremaLeftOffset,
					extremaRightOffset,
					collapsedRefSeq);

		/**
		 * Map into the collapsed reference sequence coordinate frame.
		 * Adjust by the number of gaps removed by the aligner shifting this
		 * sequence right.
		 */
		extremaLeftOffset += leftRejectedGaps;
		// The right edge is shifted by gaps both before and inside the range. For example, with 2
		// rejects on the left and 1 inside, offsets 5 and 20 become 7 and 23.
		extremaRightOffset += leftRejectedGaps + insideRejectedGaps;

		LOG.trace("Gap rejects on the left and inside of amplicon extrema = "
				+ leftRejectedGaps + ", " + insideRejectedGaps);
		LOG.trace("Amplicon extrema (0-based offsets, after gaps inserted and collapsed): "
				+ "LeftOffset, RightOffset = "
				+ extremaLeftOffset + ", "
				+ extremaRightOffset);

		return new PairImpl<Integer,Integer>(extremaLeftOffset, extremaRightOffset);
	}

	/**
	 * Location of left amplicon boundary on the collapsed alignment.
	 * 0-based offset from start of alignment.
	 */
	public final int getAmpliconExtremaLeft() {
		return ampliconExtremaLeftOffset;
	}

	/**
	 * The right amplicon boundary on the collapsed alignment.
	 * 0-based offset from start of alignment.
	 */
	public final int getAmpliconExtremaRight() {
		return ampliconExtremaRightOffset;
	}

	/**
	 * 
	 * @param refSeq
	 * @return list of gap offsets in reference coordinate frame (0-based).
	 */
	private static LinkedList<Integer> getGapCandidates(
			final AlignLine refSeq
			) {
		String refSeqStr = refSeq.getAlignString();
		int leftOffset = refSeq.getMeta().getRefRangeBegin() - 1;

		LinkedList<Integer> gapCandidates = new LinkedList<Integer>();
		int lastFoundPos = 0;
		// The search restarts one past each hit, so adjacent gaps such as "A--C" are each reported
		// once. With a range begin of 10, that example yields offsets 10 and 11.
		while ( (lastFoundPos =
			refSeqStr.indexOf('-', lastFoundPos)) >= 0 ) {
			gapCandidates.add(leftOffset + lastFoundPos);
			lastFoundPos++;
		}

		return gapCandidates;
	}

	/**
	 * Convert list of gap offsets into a printable string. Mark up the
	 * input refSeq line with gap offsets in the reference.
	 * 
	 * @param gaps in reference frame
	 * @param refSeq
	 */
	private static String gapsToString(
			final LinkedList<Integer> gaps,
			final AlignLine refSeq)
	throws IOException {

		StringBuilder dump = new StringBuilder();

		StringBuilder refSeqStr = new StringBuilder(refSeq.getAlignString());
		int virtualOffset = refSeq.getMeta().getRefRangeBegin() - 1;
		final char gapChar = '~';

		for (Integer gapOffset : gaps) {
			// Gap offsets are in the reference frame. Subtracting the 0-based range begin turns
			// them into string indexes, so every gap must fall inside the line.
			refSeqStr.setCharAt(gapOffset - virtualOffset, gapChar);
		}
		dump.append(refSeqStr);

		return dump.toString();
	}

	/**
	 * Parse the alignment lines and return validated and rejected gap
	 * information.
	 * 
	 * The gaps of the first (reference) line are candidates. A candidate is
	 * rejected when any later line covering it has no gap there. The input
	 * iterator is closed here.
	 * 
	 * @param fileParser
	 */
	public final GapInformation getGaps(
			FileInputIterator<AlignLine> fileParser) {
		// The first line read is taken as the reference. Its gaps are candidates, and a candidate
		// survives only if no later covering line has a base at that offset. An empty input leaves
		// this null and trips the assert after the loop.
		LinkedList<Integer> gapOffsetCandidates = null;
		LinkedList<Integer> rejectedGapCandidates = new LinkedList<Integer>();
		boolean isFirstLine = true;

		AlignLine refSeq = null;
		while (fileParser.hasNext()) {
			AlignLine alignLine = fileParser.next();

			String nextLine = alignLine.getAlignString();
			if (isFirstLine) {
				refSeq = alignLine;
				isFirstLine = false;
				gapOffsetCandidates = getGapCandidates(alignLine);
				if (gapOffsetCandidates.isEmpty()) {
					break;
				}
				continue;
			}

			AlignMeta meta = alignLine.getMeta();
			int refBegin = meta.getRefRangeBegin() - 1;
			int refEnd   = meta.getRefRangeEnd() - 1;
			for ( Iterator<Integer> candidateIt
					= gapOffsetCandidates.iterator(); candidateIt.hasNext(); ) {
				int gapOffset = candidateIt.next();
				// Lines that do not cover a candidate offset cannot reject it. Without this skip,
				// the charAt below would index outside the line's string.
				if (gapOffset < refBegin || gapOffset > refEnd) {
					continue;
				}
				// Translates to an index into this line's string. This assumes the string holds
				// one character per reference position from refBegin on.
				gapOffset -= refBegin;
				if ( '-' != nextLine.charAt(gapOffset) ) {
					// Removal through the iterator keeps the candidate list sorted and avoids a
					// ConcurrentModificationException. The rejected offset is stored back in the
					// reference frame.
					candidateIt.remove();
					rejectedGapCandidates.add(gapOffset+refBegin);
				}
			}
		}
		// The parser is closed here even when the loop breaks early on a gapless reference.
		// Callers must not reuse the iterator.
		fileParser.close();

		assert null != gapOffsetCandidates;

		// Rejects arrive grouped by line, not by offset. numBefore asserts ascending order, so
		// they must be sorted before use.
		Collections.sort(rejectedGapCandidates);
		return new GapInformation(refSeq, gapOffsetCandidates, rejectedGapCandidates);
	}

	private void calcNext() {
		hasNextItem = false;
		if (parserState.hasNext()) {
			AlignLine alignLine = parserState.next();
			// With no validated gaps, the line is passed through with its reference range
			// unchanged and no reject counts.
			if (gapInfo.getValidated().size() > 0) {
				nextItem = removeGaps(alignLine);

			} else {
				/**
				 * No validated gaps: the alignment string is passed through
				 * unchanged.
				 */

				assert mustCompressAlignments
					: "expected alignment compression mandate.";

				AlignMeta meta = alignLine.getMeta();
				int queryCoordsBegin = meta.getQueryCoordsBegin();
				int queryCoordsEnd = meta.getQueryCoordsEnd();
				final int strand = meta.getStrand();

				NucleotideCharSequence ns = new NucleotideCharSequence(
						alignLine.getAlignString());
				// Missing query coordinates (0, 0) are synthesized from the
				// gapless length.
				if (0 == queryCoordsBegin
				        && 0 == queryCoordsEnd) {
					Pair<Integer, Integer> queryCoords
						= synthesizeQueryCoords(strand, ns.getNumGaplessBases());
					queryCoordsBegin = queryCoords.getFirst().intValue();
					queryCoordsEnd = queryCoords.getSecond().intValue();
				}
				nextItem =
					new AlignLineLite(
						(null == meta.getName()), // isRef
						alignLine, // heavyweight ref
						meta.getName(), // readName
						queryCoordsBegin,
						queryCoordsEnd,
						meta.getRefRangeBegin(),
						meta.getRefRangeEnd(),
						0,
						0,
						0, ns, 0);
			}
			hasNextItem = true;
		}
	}

	/**
	 * Removes validated gaps and calculates adjusted coordinates.
	 * @param alignLine alignment line with unmodified gap content
	 * @return adjusted alignment line with validated gaps collapsed
	 */
	private AlignLineLite removeGaps(
			final AlignLine alignLine
			) {

		final AlignMeta alignMeta = alignLine.getMeta();

		int alignRefRangeBegin = alignMeta.getRefRangeBegin() - 1;
		int alignRefRangeEnd = alignMeta.getRefRangeEnd() - 1;
		// Zero-width or reversed ranges are not expected. The collapse logic treats the end as
		// inclusive.
		assert(alignRefRangeBegin < alignRefRangeEnd)
			: "unexpected: reference positions in reverse order";

		String result = alignLine.getAlignString();
		int gapsLeft = 0;
		int gapsInside = 0;
		int gapsRight = 0;

		// The line ends before the first validated gap or starts after the last. No gap falls
		// inside, so its string is kept as is. This relies on the extrema not being -1, which
		// calcNext guarantees by taking this path only when gaps exist.
		if (alignRefRangeBegin > gapExtremaRight
				|| alignRefRangeEnd < gapExtremaLeft) {
			/**
			 * Fast path: the line lies outside the validated gap extrema, so
			 * its string needs no collapsing; only the gap counts are needed.
			 */

			gapsLeft = gapInfo.numBefore(alignRefRangeBegin);

			gapsInside = gapInfo.numBetweenInclusive(alignRefRangeBegin, alignRefRangeEnd);

			// Every validated gap is left of, inside, or right of the line. The right count is
			// therefore the remainder.
			gapsRight = gapInfo.getValidated().size() - gapsLeft - gapsInside;

		} else {

			int segmentStart = 0;
			String alignLineStr = alignLine.getAlignString();

			/**
			 * Initial capacity: the width of the aligned reference range.
			 */
			StringBuilder collapsedSegments =
				new StringBuilder(alignRefRangeEnd - alignRefRangeBegin + 1);

			/**
			 * Split the line at each validated gap inside its range.
			 */
			for (Integer gapOffset : gapInfo.getValidated()) {
				if (gapOffset < alignRefRangeBegin)
					gapsLeft++;

				if (gapOffset >= alignRefRangeBegin
						&& gapOffset <= alignRefRangeEnd) {
					gapsInside++;

					/**
					 * Translate the reference offset into the aligned string
					 * coordinates.
					 */
					int adjOffset = gapOffset - alignRefRangeBegin;
					// Copies the characters between the previous gap and this one, dropping the
					// gap character itself. Validated offsets are ascending, so segmentStart never
					// passes adjOffset.
					collapsedSegments.append(alignLineStr, segmentStart, adjOffset);
					segmentStart = adjOffset + 1;
				}

				if (gapOffset > alignRefRangeEnd)
					gapsRight++;
			}

			// append the rest of the line
			if (segmentStart <= alignRefRangeEnd) {
				collapsedSegments.append(alignLineStr, segmentStart, alignLineStr.length());
			}

			result = collapsedSegments.toString();
		}
		assert gapInfo.numBefore(alignRefRangeBegin) == gapsLeft;

		assert gapInfo.numBetweenInclusive(alignRefRangeBegin, alignRefRangeEnd) == gapsInside;

		/**
		 * Back to 1-based coordinates.
		 */
		int collapsedRefRangeBegin = alignRefRangeBegin - gapsLeft;
		int collapsedRefRangeEnd = alignRefRangeEnd - (gapsLeft + gapsInside);
		collapsedRefRangeBegin++;
		collapsedRefRangeEnd++;
		assert alignMeta.getRefRangeBegin()
			==
			collapsedRefRangeBegin + gapsLeft;
		assert alignMeta.getRefRangeEnd()
			==
			collapsedRefRangeEnd + gapsLeft + gapsInside;
		assert gapsRight == gapInfo.getValidated().size() - (gapsLeft + gapsInside);

		/*
		 * Gaps remaining after the validated gaps were collapsed.
		 */
		int rejectedGapsInside = StringUtilities.countMatches(result, '-');

		// Synthesize missing query coordinates from the gapless length.
		int queryCoordsBegin = alignLine.getMeta().getQueryCoordsBegin();
		int queryCoordsEnd = alignLine.getMeta().getQueryCoordsEnd();
		final int strand = alignLine.getMeta().getStrand();
		if (0 == queryCoordsBegin
				&& 0 == queryCoordsEnd) {

				Pair<Integer,Integer> queryCoords
					= synthesizeQueryCoords(strand, result.length()
							- rejectedGapsInside);

				queryCoordsBegin = queryCoords.getFirst().intValue();
				queryCoordsEnd = queryCoords.getSecond().intValue();
			}
		// The plus strand needs begin <= end, and the minus strand (-1) needs begin >= end.
		// Multiplying by the strand folds both checks into one comparison.
		if (queryCoordsBegin * strand
				>
			queryCoordsEnd * strand) {
			assert false
			: "failed: queryCoordsBegin"
				+ (1 == strand ? "<=" : ">=")
				+ " queryCoordsEnd: "
					+ queryCoordsBegin + ", " + queryCoordsEnd;
		}

		// The collapsed range is converted back to 0-based offsets to query the reject positions
		// stored in the collapsed frame.
		int numRejectedBeforeInCollapsedFrame =
			gapInfo.numRejectedBeforeInCollapsedFrame(collapsedRefRangeBegin - 1);

		int numRejectedBetweenInclusiveInCollapsedFrame =
			gapInfo.numRejectedBetweenInclusiveInCollapsedFrame(
					collapsedRefRangeBegin - 1, /* 0-based */
					collapsedRefRangeEnd - 1); /* 0-based */

		/*
		 * Cross-check entire #reject history against each segment partition, 
		 * for programmer validation purposes.
		 */
		assert gapInfo.numRejectedBeforeInRawAlignedFrame(alignRefRangeBegin) ==
			numRejectedBeforeInCollapsedFrame;

		assert gapInfo.numRejectedBetweenInclusiveInRawAlignedFrame(
				alignRefRangeBegin, alignRefRangeEnd) ==
			numRejectedBetweenInclusiveInCollapsedFrame;

		assert(mustCompressAlignments);
		{
			boolean isRefLine = (null == alignMeta.getName());
			return new AlignLineLite(isRefLine, alignLine, alignMeta.getName(),
				queryCoordsBegin, // int queryCoordsBegin,
				queryCoordsEnd, // int queryCoordsEnd,
				collapsedRefRangeBegin,
				collapsedRefRangeEnd,
				numRejectedBeforeInCollapsedFrame,
				numRejectedBetweenInclusiveInCollapsedFrame,
				0, // marginLeftSize
				new NucleotideCharSequence(result),
				0 // marginRightSize
				);
		}
	}

	/**
	 * Synthesize 1-based query coordinates for a sequence without them.
	 * The minus strand runs from the length down to 1; an unknown (0)
	 * orientation is treated as the plus strand.
	 * @param strand
	 * @param gaplessSequenceLength
	 * @return <begin, end> query coordinates
	 */
	protected static Pair<Integer, Integer> synthesizeQueryCoords(
			final int strand, final int gaplessSequenceLength) {

		int queryCoordsBegin;
		int queryCoordsEnd;
		switch (strand)
		{
			// The minus strand runs backward, so a length of 50 gives (50, 1) and the plus strand
			// gives (1, 50). Any other strand value throws.
			case -1:
				queryCoordsBegin = gaplessSequenceLength;
				queryCoordsEnd = 1;
				break;
			case 0:
				// falls through to the plus strand
			case 1:
				queryCoordsBegin = 1;
				queryCoordsEnd = gaplessSequenceLength;
				break;
			default:
				throw new IllegalArgumentException(
						"Unknown strand orientation: " + strand);
		}
		return new PairImpl<Integer, Integer>(queryCoordsBegin, queryCoordsEnd);
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Contains two lists of 0-based reference gap offsets:
	 *  - validated gaps: gaps of the reference line that every covering
	 *    line also has as a gap
	 *  - rejected gaps: gaps of the reference line where some covering
	 *    line has a base
	 */
	public static class GapInformation {
		private final AlignLineLite refSeq;
		private final AlignLineLite refSeqCollapsed;
		private final String refSeqCollapsedStr;
		private final LinkedList<Integer> validatedGaps;
		private final LinkedList<Integer> rejectedGaps;
		private final LinkedList<Integer> rejectedGapsInCollapsedFrame;

		/**
		 * Memoized counts of rejected gaps in the collapsed frame, keyed by
		 * the queried offsets.
		 */
		private final HashMap<Integer, Integer> memoizeNumRejectedBeforeInCollapsedFrame;
		private final HashMap<Integer, HashMap<Integer,Integer>> memoizeNumRejectedBetweenInclusiveInCollapsedFrame;

		public GapInformation(
				final AlignLine refSeq,
				final LinkedList<Integer> validatedGaps,
				final LinkedList<Integer> rejectedGaps) {
			this.refSeq =
				new AlignLineLite(refSeq, true);

			this.validatedGaps = validatedGaps;
			this.rejectedGaps =  rejectedGaps;

			/**
			 * Remove the validated gaps from the reference line.
			 */
			int offset = 0;
			StringBuilder buf = new StringBuilder();
			String refSeqStr = refSeq.getAlignString();
			int refRangeBegin = refSeq.getMeta().getRefRangeBegin();
			for (Integer gapOffset : validatedGaps) {
				// refRangeBegin is 1-based here, so the +1 converts a 0-based reference offset
				// into a string index. With a begin of 1 and a gap at 3, index 3 is dropped.
				int gapOffsetTranslated = gapOffset - refRangeBegin + 1;
				buf.append(refSeqStr.substring(offset, gapOffsetTranslated));
				offset = gapOffsetTranslated + 1;
			}
			if (offset < refSeqStr.length()) {
				buf.append(refSeqStr.substring(offset));
			}
			refSeqCollapsedStr = buf.toString();
			refSeqCollapsed =
			new AlignLineLite(refSeq, true,
					refSeqCollapsedStr,
					refRangeBegin, refRangeBegin + refSeqCollapsedStr.length() - 1);
			assert refSeqCollapsedStr.equals(
					refSeqCollapsed.getAlignReadCollapsed().toString());

			rejectedGapsInCollapsedFrame = new LinkedList<Integer>();
			int runningShift = 0;
			for (Integer gapOffset : rejectedGaps) {
				// A rejected gap moves left by the number of validated gaps before it. For
				// example, reject 7 with validated gaps at 2 and 5 maps to 5.
				runningShift = numBefore(gapOffset);
				rejectedGapsInCollapsedFrame.add(gapOffset - runningShift);
			}

			memoizeNumRejectedBeforeInCollapsedFrame
				= new HashMap<Integer, Integer>();
			memoizeNumRejectedBetweenInclusiveInCollapsedFrame
				= new HashMap<Integer, HashMap<Integer, Integer>>();

			if (LOG.isTraceEnabled()) {
				LOG.trace("alignedRefSeq         : " + refSeq);
				LOG.trace("alignedRefSeqCollapsed: " + refSeqCollapsedStr);
			}
		}

		public final AlignLineLite getRefSeq() {
			return refSeq;
		}

		public final AlignLineLite getRefSeqCollapsed() {
			return refSeqCollapsed;
		}

		public final CharSequence getRefSeqCollapsedStr() {
			return refSeqCollapsedStr;
		}

		public final LinkedList<Integer> getValidated() {
			return validatedGaps;
		}

		public final LinkedList<Integer> getRejected() {
			return rejectedGaps;
		}

		public final LinkedList<Integer> getRejectedInCollapsedFrame() {
			return rejectedGapsInCollapsedFrame;
		}

		/**
		 * Count the validated gaps strictly before this offset. Subtracting
		 * the count maps an uncollapsed offset onto the gap-collapsed
		 * reference sequence.
		 * 
		 * @param offset
		 * @return count of validated gaps before offset
		 */
		public final int numBefore(int offset) {
			return numBefore(offset, this.validatedGaps);
		}

		public final int numRejectedBeforeInRawAlignedFrame(int offset) {
			return numBefore(offset, this.rejectedGaps);
		}

		public final int numRejectedBeforeInCollapsedFrame(int offset) {
			Integer result = memoizeNumRejectedBeforeInCollapsedFrame.get(offset);
			if (null == result) {
				result = numBefore(offset, getRejectedInCollapsedFrame());
				memoizeNumRejectedBeforeInCollapsedFrame.put(offset, result);
			}
			return result;
		}

		/**
		 * @param list
		 * @return true if and only if the integers are arranged in ascending
		 * order
		 */
		private boolean isAscending(Collection<Integer> list) {
			boolean ascending = true;
			// Starting at 0 means a list containing negative offsets also counts as unordered.
			Integer last = Integer.valueOf(0);
			for (Integer item : list) {
				if (item < last) {
					ascending = false;
					break;
				}
				last = item;
			}
			return ascending;
		}

		/**
		 * Count the entries of the sorted gapList strictly before offset.
		 */
		private int numBefore(
				final int offset,
				final Collection<Integer> gapList) {
			assert isAscending(gapList)
				: "expected gapList to be sorted.";
			int numGaps = 0;
			for (Integer gapOffset : gapList) {
				// Relies on ascending order to stop early. An unsorted list would undercount.
				if (gapOffset >= offset) {
					break;
				}
				numGaps++;
			}
			return numGaps;
		}

		/**
		 * @param offsetLeft
		 * @param offsetRight
		 * @return count of validated gaps between left and right offsets,
		 * inclusive.
		 */
		public final int numBetweenInclusive(int offsetLeft, int offsetRight) {
			return numBetweenInclusive(offsetLeft, offsetRight, this.validatedGaps);
		}

		public final int numRejectedBetweenInclusiveInRawAlignedFrame(
				final int offsetLeft, final int offsetRight) {
			return numBetweenInclusive(offsetLeft, offsetRight, this.rejectedGaps);
		}

		public final int numRejectedBetweenInclusiveInCollapsedFrame(
				final int offsetLeft, final int offsetRight) {
			// Memoized by left offset and then by right offset. A lookup miss computes the count
			// and stores it. The two lists are never cleared, which is fine because the rejected
			// list is fixed after construction.
			HashMap<Integer, Integer> offsetRightLUT =
				memoizeNumRejectedBetweenInclusiveInCollapsedFrame.get(offsetLeft);
			Integer result = null;
			if (null == offsetRightLUT) {
				offsetRightLUT = new HashMap<Integer, Integer>();
				result = numBetweenInclusive(
						offsetLeft, offsetRight, getRejectedInCollapsedFrame());
				offsetRightLUT.put(offsetRight, result);
				memoizeNumRejectedBetweenInclusiveInCollapsedFrame
					.put(offsetLeft, offsetRightLUT);
			} else {
				result = offsetRightLUT.get(offsetRight);
				if (null == result) {
					result = numBetweenInclusive(
							offsetLeft, offsetRight, getRejectedInCollapsedFrame());
					offsetRightLUT.put(offsetRight, result);
				}
			}
			return result;
		}

		private int numBetweenInclusive(
				final int offsetLeft,
				final int offsetRight,
				final Collection<Integer> gapList) {
			int numRejected = 0;
			for (Integer rejectOffset : gapList) {
				if (rejectOffset >= offsetLeft
						&& rejectOffset <= offsetRight) {
					numRejected++;
				}
			}
			return numRejected;
		}

	}

	/**
	 * Translates the reference ranges of in-memory (GUI) lines by the
	 * offset between reference range and reference coordinates of the
	 * first line.
	 */
	class GuiToCliAlignLineFilter
	implements FileInputIterator<AlignLine> {

		private FileInputIterator<AlignLine> inputIt;
		private boolean isFirstLine = true;
		private int refRangeTranslation;

		/**
		 * Requires the caller provides and initializes.
		 * @param inputIt
		 */
		public GuiToCliAlignLineFilter(FileInputIterator<AlignLine> inputIt) {
			this.inputIt = inputIt;
		}

		@Override
		public void close() {
			inputIt.close();
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			return inputIt.hasNext();
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		@Override
		public AlignLine next() {

			AlignLine alignLine = inputIt.next();
			AlignLine filtered = alignLine;
			{
				// Required condition on an input alignment.
				boolean mustFilter = true;
				if (mustFilter) {
					AlignMeta meta = alignLine.getMeta();
					if (isFirstLine) {
						/**
						 * The input is processed under the default 1-based
						 * coordinate system.
						 */
						refRangeTranslation =
							(meta.getRefRangeBegin() - meta.getRefCoordsBegin());
						isFirstLine = false;
					}
					// Lines whose range already equals their coordinates are returned unchanged.
					if (meta.getRefCoordsBegin() != meta.getRefRangeBegin()) {
						int newRefRangeBegin
							= meta.getRefRangeBegin() - refRangeTranslation;
						int newRefRangeEnd
							= meta.getRefRangeEnd() - refRangeTranslation;
						filtered =
							new AlignLine(alignLine,
								newRefRangeBegin,
								newRefRangeEnd);
					}
				}
			}

			return filtered;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			// Call on underlying data reference
			inputIt.remove();
		}
	}
}
