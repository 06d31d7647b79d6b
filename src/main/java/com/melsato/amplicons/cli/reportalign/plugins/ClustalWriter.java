/*
 * Renders a filtered alignment as Clustal-style text by splitting the gap-collapsed reference
 * range into blocks of the wrapping width. writeReport drives a BlockIterator whose blocks all
 * share one resettable iterator of lines. Each block rewinds that iterator, clips every line to
 * its own range, and passes each clipped line first to the conservation collector and then to
 * writeLine. The reference line must come first in each pass, because it sizes the block's
 * conservation columns and the amplicon segments are translated against it. Running base counts
 * carry across blocks in a list indexed by line order, so every pass must yield the lines in the
 * same order.
 */
package com.melsato.amplicons.cli.reportalign.plugins;

import com.melsato.Pair;
import com.melsato.StringUtilities;
import com.melsato.amplicons.cli.NucleotideCharSequence;
import com.melsato.amplicons.cli.reportalign.AlignLineLite;
import com.melsato.amplicons.cli.reportalign.AlignmentReportNotes;
import com.melsato.amplicons.cli.reportalign.GapCollapsedAlignLineIterator;
import com.melsato.amplicons.cli.reportalign.ResettableIterator;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.analysis.AlignLine;
import com.melsato.config.AboutInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An alignment result writer that produces a formatted output that resembles
 * the output of other multiple sequence alignment tools such as ClustalW.<p>
 * 
 * The alignment is wrapped into blocks of up to the wrapping width in 
 * reference positions, and a blank line separates one block from the next.  
 * Each line shows the read name, the part of the alignment that falls 
 * into the block and the running count of aligned bases of that line.<p>
 * 
 * The degree of conservation is summarized at the bottom of each block.  
 * A column gets an asterisk when every read inside its amplicon shows the 
 * reference base there, leading or trailing gaps aside.  A gap inside a read 
 * where the reference is not a hyphen gets a space as the degree of 
 * conservation symbol.  Columns outside every amplicon are left blank.<p>
 * 
 * The wrapping width must not be > 60.
 */
public class ClustalWriter extends AlignmentWriterPlugin {
	
	/**
	 * Name passed to the plugin base class to identify this writer type.
	 */
	public static final String TYPE_NAME = "Clustal";
	private final Log log = LogFactory.getLog(this.getClass());
	private static final String PREFERRED_FILE_EXTENSION = ".aln";
	/**
	 * The preferred ".aln" extension is the only acceptable one.
	 */
	private static final LinkedHashSet<String> ACCEPTABLE_FILE_EXTENSIONS = 
		new LinkedHashSet<String>(Arrays.asList(PREFERRED_FILE_EXTENSION));

	
	/**
	 * Factory used by the plugin framework; each call builds a fresh writer bound to the given
	 * notes, GUI flag and iterator.
	 */
	@Override
	public final AlignmentWriterPlugin getNewInstance(AlignmentReportNotes notes,
												boolean callerIsAvaGui, 
												ResettableIterator<AlignLine> guiAlignmentIterator) {
		return new ClustalWriter(notes, callerIsAvaGui, guiAlignmentIterator);
	}
	
	
	private ClustalWriter(AlignmentReportNotes notes,
						  boolean callerIsAvaGui, 
						  ResettableIterator<AlignLine> guiAlignmentIterator) {
		super(TYPE_NAME, PREFERRED_FILE_EXTENSION, 
				ACCEPTABLE_FILE_EXTENSIONS, notes, callerIsAvaGui, 
				guiAlignmentIterator);
	}
	
	/**
	 * Delegates with null notes, false for the GUI flag and a null iterator.
	 */
	@SuppressWarnings("unused")
	protected ClustalWriter() { this(null, false, null); }
	
	/**
	 * Walks the reference range in steps of the wrapping width and yields one Block per step. The
	 * following block is built one step ahead, so hasNext only reads a flag.
	 */
	public class BlockIterator 
		implements Iterator<BlockIterator.Block> {

		/**
		 * One wrapped block; it gathers conservation state as its lines are fed through
		 * collectDegreeOfConservation, then renders that state as the conservation row.
		 */
		protected class Block {
			/**
			 * Pairs a line with its slice for one block and with the running base count printed at
			 * the end of that row.
			 */
			protected final class AlignLineLiteClustal {
				/* Can infer reference range, 
				 * gap-collapsed read range, and the size of the left & right 
				 * margins just from the AlignLineLite.
				 */
				private AlignLineLite originalLine;
				
				/* 
				 * The same line with its base pair range clipped to the block's.
				 */
				private AlignLineLite clippedLine;
				
				/**
				 * The running total of aligned read bases of this line 
				 * up to the end of the block.
				 */
				private int cumulativeBasePairs;
				
				private AlignLineLiteClustal(AlignLineLite originalLine,
											 AlignLineLite blockLineSlice, 
						   					 int cumulativeBasePairs) {
					this.originalLine = originalLine;
					this.clippedLine = blockLineSlice;
					this.cumulativeBasePairs = cumulativeBasePairs;
				}
			}
			
			/**
			 * Per-column record for the block: a histogram of the characters seen in the column,
			 * and a flag that stays true while every inner read character matches the reference.
			 */
			protected class ConservationInfo {
				private char refSeqChar;
				private int refSeqCharHistoIdx;
				private boolean allSame = true;
				private static final int NUM_HISTO_BINS = 7;
				private long[] histo = new long[NUM_HISTO_BINS];
				private final static int GAP = 0;
				private final static int A = 1;
				private final static int C = 2;
				private final static int G = 3;
				private final static int N = 4;
				private final static int T = 5;
				private final static int PAD = 6;
				
				/**
				 * Maps a character to its bin. '-' appears twice and the lookup stops at the first
				 * match, so a reference hyphen always maps to GAP; PAD is only ever counted
				 * directly.
				 */
				private final int[][] mapC2I = {	{'-', GAP} , {'A', A}, {'C', C}, {'G', G}, 
													{'N', N}, {'T', T}, {'-', PAD} };
				
				/**
				 * A character not in the table, such as a lowercase base, leaves the index at 0
				 * and trips the assertion when assertions are enabled.
				 */
				public ConservationInfo(char refSeqChar) {
					this.refSeqChar = refSeqChar;
					boolean found = false;
					for (int i = 0; i < mapC2I.length; i++) {
						if (mapC2I[i][0] == this.refSeqChar) {
							refSeqCharHistoIdx = mapC2I[i][1];
							found = true;
							break;
						}
					}
					assert found : "refSeqChar had no corresponding index.";
				}
				
				public final char getDegreeOfConservation() { 
					return (allSame ? '*' : ' '); 
				}
				
				@Override
				public final String toString() { return "" + getDegreeOfConservation(); }
			}
			
			private int refRangePosInBlock;
			private ResettableIterator<AlignLineLite> alignmentsIt;
			/**
			 * Stays null until the first non-empty line, which must be the reference, creates it.
			 */
			private ArrayList<ConservationInfo> conservationCollector;
			
			private AlignLineLite refSeqClippedToBlock;
			private String refSeqClippedToBlockStr;
			/**
			 * Inclusive range of collector columns covered by one amplicon within this block.
			 */
			private final class Segment {
				private int start, end;
				
				public Segment(int start, int end) {
					this.start = start; this.end = end;
				}
				
				public boolean contains(int pos) { 
					return (pos >= this.start && pos <= this.end);
				}
			}
			
			/**
			 * Caches each amplicon's segment so it is translated only once per block; its values
			 * also decide which columns getDegreeOfConservation fills.
			 */
			private HashMap<Amplicon, Segment> amplicon2BlockSegmentMap;
			
			/**
			 * The BlockIterator builds this block before the previous block's lines are read, so
			 * getLinesIt has to rewind the iterator again.
			 */
			public Block(int refRangePos, ResettableIterator<AlignLineLite> alignmentsIt) {
				this.refRangePosInBlock = refRangePos;
				this.alignmentsIt = alignmentsIt;
				this.alignmentsIt.reset();
			}
			
			
			/**
			 * @return an in-order iterator of alignment lines that are clipped to the block's range.
			 */
			public final Iterator<AlignLineLiteClustal> 
			getLinesIt() {
				// The last block has no next block whose construction resets the shared iterator.
				this.alignmentsIt.reset();
				// alignIdx counts lines within this pass so that it matches the line's index in
				// basePairCounts.
				return new Iterator<AlignLineLiteClustal>() {
					private int alignIdx = 0;
					private GapCollapsedAlignLineIterator.GapInformation gapInfo;
					{
						this.gapInfo = getNotes().getGapInfo();
					}
					
					@Override
					public final boolean hasNext() {
						return alignmentsIt.hasNext();
					}


					@Override
					public final AlignLineLiteClustal next() {
						AlignLineLite originalAlignment = alignmentsIt.next();
						
						// The bounds are the block start minus one and that value plus
						// wrappingWidth - 1; a block at 61 with width 60 clips to 60 through 119,
						// which spans exactly width positions.
						AlignLineLite clippedAlignment = 
							originalAlignment.
								clipTo(	this.gapInfo, 
										refRangePosInBlock - 1, 
										refRangePosInBlock - 1 + wrappingWidth - 1);
						
						/* Keep a running total of the number of actual
						 * base pairs across the blocks.
						 */
						int bp     = clippedAlignment.getAlignedReadBases();
						int bpRunningTotal;
						// The first block appends one entry per line, and later blocks add to the
						// entry at the same index. A line with 50 aligned bases in the first block
						// and 10 in the second shows 50 and then 60; a zero leaves the stored
						// total as it is.
						if (basePairCounts.size() > alignIdx) {
							bpRunningTotal = basePairCounts.get(alignIdx);
							if (0 != bp) {
								bpRunningTotal += bp;
								basePairCounts.set(alignIdx, bpRunningTotal);
							}
						} else {
							bpRunningTotal = bp;
							basePairCounts.add(bpRunningTotal);
						}
						alignIdx++;
						return new AlignLineLiteClustal(originalAlignment, clippedAlignment, bpRunningTotal);
					}


					@Override
					public final void remove() { throw new UnsupportedOperationException(); }
				};
			}
			
			/**
			 * Folds one clipped line into the block's columns. The first non-empty line sets up
			 * one ConservationInfo per character of the reference slice, margins included. Every
			 * later line is mapped into those columns through its gap-collapsed begin and end.
			 */
			public final void collectDegreeOfConservation(AlignLineLiteClustal cwline) {
				AlignLineLite clippedLine = cwline.clippedLine;
				final int strandDir = clippedLine.getStrand();
				// A line with nothing in this block contributes nothing.
				if (clippedLine.getAlignReadCollapsed().length() <= 0) return;
				if (null == this.conservationCollector) {
					assert clippedLine.isReferenceLine() : 
							"expected reference sequence as initial input.";
					this.refSeqClippedToBlock = clippedLine;
					NucleotideCharSequence nswm = this.refSeqClippedToBlock.getAlignReadCollapsedWithMargins();
					this.refSeqClippedToBlockStr = nswm.toString();
					final int len = nswm.length();
					this.conservationCollector = new ArrayList<ConservationInfo>(len);
					this.amplicon2BlockSegmentMap = new HashMap<Amplicon, Segment>();

					for (int i = 0; i < len; i++) {
						this.conservationCollector.add(new ConservationInfo(nswm.charAt(i)));
					}
				} else {
					assert !clippedLine.isReferenceLine() : "expected non-reference sequence.";
					assert null != this.conservationCollector : "expected conservationCollector to be initialized."; 

					final Amplicon amplicon = clippedLine.getAmplicon();
					Segment segExtrema = this.amplicon2BlockSegmentMap.get(amplicon);
					if (null == segExtrema) {
						segExtrema = 
							this.translateAmpliconToSegExtrema(amplicon);
						this.amplicon2BlockSegmentMap.put(amplicon, segExtrema);
					}
					
					final int clpLineBegin = clippedLine.getGapCollapsedRefRangeBegin();
					final int clipLineEnd = clippedLine.getGapCollapsedRefRangeEnd();
					// This is how many positions the clip cut from the line's left. Adding it to a
					// column offset indexes the original line, so the hyphen checks see the whole
					// read, not just the block slice.
					final int numLeftClippedOff = 
						clpLineBegin - 
						cwline.originalLine.getGapCollapsedRefRangeBegin();
					// The reference slice's columns start at its range begin minus its left
					// margin. With begin 61 and a left margin of 2, the first column is position
					// 59, so a line beginning at 63 starts at collector column 4.
					final int refSeqBegin = 
						this.refSeqClippedToBlock.getGapCollapsedRefRangeBegin() -
						this.refSeqClippedToBlock.getMarginLeftSize();
					final int refSeqEnd = 
						this.refSeqClippedToBlock.getGapCollapsedRefRangeEnd() +
						this.refSeqClippedToBlock.getMarginRightSize();
					assert (clpLineBegin >= refSeqBegin && clipLineEnd <= refSeqEnd) : 
							"expected line extrema to be inside refSeq extrema" ;
					
					final int collectorBeginPos = clpLineBegin - refSeqBegin;
					
					final int collectorEndPos = clipLineEnd - refSeqBegin;
					
					final String clippedLineStr = clippedLine.getAlignReadCollapsed().toString();
					final String origLineStr = cwline.originalLine.getAlignReadCollapsed().toString();
					
					for (int collectorScanPos = collectorBeginPos; collectorScanPos <= collectorEndPos; collectorScanPos++) {
						assert collectorScanPos < this.refSeqClippedToBlockStr.length() : 
							"expected collectorScanPos < refSeqStr.length().";
						ConservationInfo info = this.conservationCollector.get(collectorScanPos);
						final int clpLineOffset = collectorScanPos - collectorBeginPos;
						// Columns outside this read's amplicon segment are tallied as padding and
						// do not affect the conservation flag.
						if (!segExtrema.contains(collectorScanPos)) {
							/* Outside the amplicon: count as padding. */
							info.histo[ConservationInfo.PAD]++;
							continue; 
						}
						final char refChar = this.refSeqClippedToBlockStr.charAt(collectorScanPos);
						final char lineChar = clippedLineStr.charAt(clpLineOffset);
						// A base that differs from the reference clears the flag; hyphens are
						// judged separately below.
						if (refChar != lineChar && lineChar != '-') 
							info.allSame = false;
						switch (lineChar) {
							/* Leading or trailing gaps count as padding; an inner
							 * gap breaks conservation unless the reference has a 
							 * gap there too.
							 */
							case '-':
								// An inner gap where the reference has a base clears the flag,
								// while a trailing gap counts as padding and leaves the flag
								// unchanged.
								final int hyphenType = 
									this.getHyphenType(strandDir, origLineStr, numLeftClippedOff + clpLineOffset);
								if (hyphenType == ConservationInfo.GAP && refChar != lineChar) {
									info.allSame = false;
								}
								info.histo[hyphenType]++;
								break;
							case 'A':
								info.histo[ConservationInfo.A]++;
								break;
							case 'C':
								info.histo[ConservationInfo.C]++;
								break;
							case 'G':
								info.histo[ConservationInfo.G]++;
								break;
							case 'N':
								info.histo[ConservationInfo.N]++;
								break;
							case 'T':
								info.histo[ConservationInfo.T]++;
								break;
							default:
								assert false : "unknown base type: " + info;
						}
					}
				}
			}

			/**
			 * For strand -1, a hyphen is padding when only hyphens lie to its left; for strand 1,
			 * when only hyphens lie to its right. Otherwise it is an inner gap.
			 */
			private int getHyphenType(final int strandDir, 
					final String lineStr, 
					final int lineOffset) {
				int hyphenType = -1;
				switch(strandDir) {
					case -1:
						hyphenType = 
							(onlyHyphensOnLeft(lineStr, lineOffset) 
									? ConservationInfo.PAD : ConservationInfo.GAP);
						break;
					case 1:
						hyphenType = 
							(onlyHyphensOnRight(lineStr, lineOffset)
									? ConservationInfo.PAD : ConservationInfo.GAP);
						break;
					default:
						assert false : "unhandled strand: " + strandDir;
				}
				return hyphenType;
			}

			/**
			 * Clamps the amplicon's extrema, taken over the whole collapsed reference, to the
			 * block range less one, then subtracts the begin minus left margin minus one. With
			 * block 61..120, a left margin of 2 and extrema 30..200, clamping gives 60..119, and
			 * subtracting 58 gives columns 2..61.
			 */
			private Segment translateAmpliconToSegExtrema(Amplicon amplicon) {
				final int refSeqBeginOffset = 
					this.refSeqClippedToBlock.getGapCollapsedRefRangeBegin() -
					this.refSeqClippedToBlock.getMarginLeftSize() - 1;
				
				// calcAmpliconExtrema takes a collection, so the single amplicon is wrapped in
				// one.
				Collection<Amplicon> amplicons = new ArrayList<Amplicon>();
				amplicons.add(amplicon);
				Pair<Integer, Integer> extrema = 
					GapCollapsedAlignLineIterator.calcAmpliconExtrema(
							amplicons,
							getNotes().getGapInfo().getRefSeqCollapsed());
				int ampliconLeft = extrema.getFirst();
				final int blockLeft = this.refSeqClippedToBlock.getGapCollapsedRefRangeBegin() - 1;
				if (ampliconLeft < blockLeft) ampliconLeft = blockLeft;
				int ampliconRight = extrema.getSecond();
				final int blockRight = 
					this.refSeqClippedToBlock.getGapCollapsedRefRangeEnd() - 1;
				if (ampliconRight > blockRight) ampliconRight = blockRight;
				return new Segment(ampliconLeft - refSeqBeginOffset, 
									ampliconRight - refSeqBeginOffset);
			}


			
			/**
			 * @return a single-line string that shows the degree of conservation
			 * of the reference sequence across all of the reads.  This string
			 * is the length of the block's gap-collapsed length including 
			 * margins.<p>
			 * 
			 * Only those columns that lie within an amplicon's segment in the 
			 * block are considered for a degree of conservation; all other 
			 * columns are blank.
			 */
			public final String getDegreeOfConservation() {
				String result;
				// Before any reference line has been collected, the row is empty.
				if (null == this.conservationCollector) {
					result = "";
				} else {
					final int size = this.conservationCollector.size();
					StringBuilder b = new StringBuilder(size);
					for (int scanPos = 0; scanPos < size; scanPos++) {
						Segment boundingSegment = null;
						// A column shows a symbol when any amplicon segment covers it; the
						// segments are searched linearly for each column.
						for (Segment segment : this.amplicon2BlockSegmentMap.values()) {
							if (segment.contains(scanPos)) {
								boundingSegment = segment;
								break;
							}
						}
						if (null == boundingSegment) {
							b.append(" ");
							continue;
						}
						final ConservationInfo info = this.conservationCollector.get(scanPos);
						b.append(info.getDegreeOfConservation());
					}
					result = b.toString();
				}
				return result;
			}
		}

		/**
		 * Shared with every Block, which rewinds it before each pass.
		 */
		private ResettableIterator<AlignLineLite> alignmentsIt;
		private final int wrappingWidth; 
		private boolean hasNext;
		/**
		 * Start of the pending block in gap-collapsed reference positions; calcNext advances it by
		 * the width before testing it.
		 */
		private int refRangePos;
		private int blockCtr = 0;
		private boolean isInitialBlock = true;
		private Block nextBlock = null;
		private final int refRangeEnd; 
		
		/* Running base pair totals, one per alignment line. */
		private ArrayList<Integer> basePairCounts;
		/**
		 * Blocks start only below this value, which is one past the reference range end.
		 */
		private int sentinel;
		
		/**
		 * Consumes the reference line only to read its range; because blocks later rewind the
		 * iterator, that line is read again. The start is set one width back so that the first
		 * calcNext lands on the range begin. With begin 1, end 130 and width 60, blocks start at
		 * 1, 61 and 121, and 181 ends the walk. With no lines, the end is 0 and the sentinel 1, so
		 * no block is made for any positive width.
		 */
		public BlockIterator(ResettableIterator<AlignLineLite> alignmentsIt, int wrappingWidth) {
			this.alignmentsIt = alignmentsIt;
			this.wrappingWidth = wrappingWidth;
			this.basePairCounts = new ArrayList<Integer>();
			

			AlignLineLite refSeq = null;
			if (this.alignmentsIt.hasNext()) {
				refSeq = this.alignmentsIt.next();
				this.refRangePos = refSeq.getGapCollapsedRefRangeBegin();
				this.refRangeEnd = refSeq.getGapCollapsedRefRangeEnd();

				this.refRangePos -= wrappingWidth;
			} else {
				this.refRangeEnd = 0;
			}
			
			/* Upper bound for the start of a block. */
			this.sentinel = 
				this.refRangeEnd + 1;
			this.calcNext();
		}
		
		/**
		 * True when every character after lineOffset is a hyphen, or when there are none; the
		 * character at lineOffset itself is not checked. For "AC--", offset 2 gives true.
		 */
		public final boolean onlyHyphensOnRight(String lineStr, int lineOffset) {
			final int len = lineStr.length();
			while (++lineOffset < len) if (lineStr.charAt(lineOffset) != '-') return false;
			return true;
		}
		
		/**
		 * The mirror of the right-hand check: for "--AC", offset 1 gives true, and offset 0 always
		 * gives true.
		 */
		public final boolean onlyHyphensOnLeft(String lineStr, int lineOffset) {
			while (--lineOffset >= 0) if (lineStr.charAt(lineOffset) != '-') return false;
			return true;
		}
		
		/**
		 * Building the following block rewinds the shared iterator.
		 */
		private void calcNext() {
			this.refRangePos = this.refRangePos + this.wrappingWidth;
			hasNext = (this.refRangePos < sentinel);
			if (hasNext) this.nextBlock = 
						 	new Block(this.refRangePos, this.alignmentsIt);
		}
		@Override
		public final boolean hasNext() { return this.hasNext; }

		@Override
		public final Block next() {
			// isInitialBlock stays true while the first block is handed out and becomes false with
			// the second, so it is true while the first block's lines are read.
			Block b = this.nextBlock;
			this.calcNext();
			if (0 != blockCtr) isInitialBlock = false;
			blockCtr++;
			return b;
		}

		@Override
		public final void remove() { throw new UnsupportedOperationException(); }
		/**
		 * Returns the live list that getLinesIt updates.
		 */
		public final Collection<Integer> getBasePairCounts() { return this.basePairCounts; }
		public final boolean isInitialBlock() { return this.isInitialBlock; }
	}

	@Override
	protected final void writeReport(	AlignmentReportNotes notes,
			ResettableIterator<AlignLineLite> filteredAlignmentsIt, 
			Writer writer) {
		// Writes the header, then for each block every line with its conservation collected before
		// it is printed, then the conservation row and a blank line. An IOException is logged and
		// rethrown unchecked.
		try {
			this.writeHeader(writer);
			final int wrappingWidth = notes.getWrappingWidth();
			assert wrappingWidth <= 60 : "Wrapping width must be in the range 1..60.";
			AnnotationReporter annotReporter = this.getAnnotationReporter();
			for (BlockIterator bIt = new BlockIterator(filteredAlignmentsIt, wrappingWidth);
					bIt.hasNext(); ) {
				BlockIterator.Block b = bIt.next();
				Iterator<BlockIterator.Block.AlignLineLiteClustal> lIt = b.getLinesIt();
				while (lIt.hasNext()) {
					BlockIterator.Block.AlignLineLiteClustal line = lIt.next();
					// Must run before getDegreeOfConservation below, which reads only what has
					// already been collected.
					b.collectDegreeOfConservation(line);
					this.writeLine(writer, line);
					// While the first block is written, each original line goes to the annotation
					// reporter; in later blocks the reporter's close is called for each line
					// instead.
					if (notes.getMustGenerateAnnotationFile()) {
						if (bIt.isInitialBlock)
							annotReporter.writeLine(line.originalLine);
						else annotReporter.close();
					}
				}
				this.writeDegreeOfConservation(b.getDegreeOfConservation());
				this.writeBlankLine();
			}
		} catch (IOException e) {
			log.error(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes one product line with the version label and version, followed by an empty line.
	 */
	@Override
	public final void writeHeader(Writer writer) throws IOException {
		this.writeln("CLUSTAL W - www.vendor.example Amplicon Variant Analyzer " + 
				AboutInfo.getProductVersionLabel() + " " +
				AboutInfo.getProductVersion());
		this.writeln();
	}

	
	/**
	 * Together with the separating space, this width puts the sequence at column 19.
	 */
	private final int nameColWidth = 18;
	public final void writeLine(Writer writer, BlockIterator.Block.AlignLineLiteClustal blockLine) 
	throws IOException {
		// The name is cut to 18 characters, its spaces become underscores, and it is padded to 18;
		// for example, "read 1" becomes "read_1" followed by 12 spaces.
		String readName = blockLine.clippedLine.getReadName();
		readName = (String) readName.subSequence(0, Math.min(this.nameColWidth, readName.length()));
		
		/* Replace spaces with underscores so that each name shows as one word. */
		readName = readName.replace(' ', '_');
		readName += StringUtilities.makePadding((this.nameColWidth - readName.length()), ' ');
		this.write(readName);
		this.write(" ");
		String blockLineStr = blockLine.clippedLine.getAlignReadCollapsedWithMargins().toString();
		// A line with no characters in this block prints as a row of wrappingWidth hyphens.
		if (blockLineStr.isEmpty()) {
			blockLineStr =  
				StringUtilities.makePadding(getNotes().getWrappingWidth(), '-');
		}
		this.write(blockLineStr);
		this.writeln(" " + blockLine.cumulativeBasePairs);
	}	

	private void writeDegreeOfConservation(final String degreeOfConservation) throws IOException {
		// Nineteen spaces match the 18-character name column plus its separator, so each symbol
		// sits under its sequence column.
		final String padding = StringUtilities.makePadding(19, ' ');
		this.write(padding);
		this.writeln(degreeOfConservation);
	}
}
