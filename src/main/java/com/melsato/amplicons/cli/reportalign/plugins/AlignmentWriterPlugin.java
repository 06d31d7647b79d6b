/*
 * Base class for plugins that write an alignment report to a Writer, with subclasses supplying the
 * output format through hooks. execute picks the source of alignment lines: for the GUI, the
 * supplied resettable iterator wrapped in an anonymous parser; otherwise, the notes' alignment
 * group and file. It wraps that source in a GapCollapsedAlignLineIterator and stores its gap info
 * in the notes before anything else reads it. transformAlignments then trims each line to the
 * amplicon extrema and any requested reference range, reusing the last result per strand through a
 * small lookback cache. Outside the GUI the trimmed lines are all buffered into an
 * AlignmentSorter, and writeReport calls beforeReport, writeHeader, writeLine for each non-null
 * line, close and afterReport, in that order.
 */
package com.melsato.amplicons.cli.reportalign.plugins;

import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.reportalign.AlignLineLite;
import com.melsato.amplicons.cli.reportalign.AlignmentReportNotes;
import com.melsato.amplicons.cli.reportalign.AlignmentSorter;
import com.melsato.amplicons.cli.reportalign.GapCollapsedAlignLineIterator;
import com.melsato.amplicons.cli.reportalign.ResettableIterator;
import com.melsato.amplicons.cli.reportalign.TransformedIterator;
import com.melsato.analysis.AlignGroupParserBase;
import com.melsato.analysis.AlignLine;
import com.melsato.collections.registry.FileFilterPlugin;

import java.io.IOException;
import java.io.Writer;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AlignmentWriterPlugin extends FileFilterPlugin {
	private static final Log LOG = LogFactory.getLog(AlignmentWriterPlugin.class);
	/**
	 * Read once when the class loads; writeLineSeparator uses it, so report line endings follow
	 * the platform running the report.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * The only message given to the user in the CommandExceptions thrown here; sample and
	 * reference names go to the log instead.
	 */
	private final String seqAlignUserErrorMsg = "Error reporting sequence alignment";

	private AlignmentReportNotes alignmentReportNotes;
	/**
	 * Chooses the alignment source in execute: true means lines come from guiAlignmentIterator and
	 * are not sorted.
	 */
	private boolean callerIsAvaGui;
	/**
	 * Expected to be non-null exactly when callerIsAvaGui is true, as the constructor asserts.
	 */
	private ResettableIterator<AlignLine> guiAlignmentIterator;
	/**
	 * Stored by execute before any writing starts; the write helpers use this field, not the
	 * writer passed to writeHeader or writeLine.
	 */
	private Writer writer;
	/**
	 * Built lazily by getAnnotationReporter and stays null unless the notes ask for an annotation
	 * file.
	 */
	private AnnotationReporter annotationReporter;
	
	protected AlignmentWriterPlugin(String typeStr, String preferredExtension, LinkedHashSet<String> acceptableExtensions, final AlignmentReportNotes notes, boolean callerIsAvaGui, ResettableIterator<AlignLine> guiAlignmentIterator) {
		super(typeStr, preferredExtension, acceptableExtensions);
		// Checked only when assertions are enabled: the preferred extension must be one of the
		// acceptable ones.
		assert getAcceptableFileExtensions().contains(getPreferredFileExtension()) : "For the derived plugin, the file extension '"+getPreferredFileExtension()+"' is not in the set "+getAcceptableFileExtensions();
		this.alignmentReportNotes = notes;
		setCallerIsAvaGui(callerIsAvaGui);
		setGuiAlignmentIterator(guiAlignmentIterator);
		// With assertions enabled, a GUI caller must pass an iterator and a non-GUI caller must
		// pass null.
		assert callerIsAvaGui? null!=guiAlignmentIterator : null==guiAlignmentIterator : "Caller is GUI but a guiAlignmentIterator was not provided!";

		writer = null;
		annotationReporter = null;
		 
	}
	
	/**
	 * Creates the reporter on the first call that finds the notes requesting an annotation file,
	 * then returns the same instance on later calls; when no file is requested it returns null. A
	 * failure to open the file is logged with sample and reference names and rethrown as
	 * CommandException.
	 */
	public final AnnotationReporter getAnnotationReporter() {
		if ( null==annotationReporter && getNotes().getMustGenerateAnnotationFile()) {
			try {
				ResettableIterator<AlignLine> dummy = getGuiAlignmentIterator();
				annotationReporter = new AnnotationReporter(isCallerAvaGui(), getNotes(), dummy);
			} catch (IOException e) {
				final String msg = "Error instantiating AnnotationReporter for the given sample ("+getNotes().getSample().getName()+") and reference ("+getNotes().getRefSeq().getName()+"):";
				LOG.error(msg, e);
				throw new CommandException(seqAlignUserErrorMsg, e);
			}
		}
		return annotationReporter;
	}
	
	/**
	 * Factory for a configured plugin of the same concrete type; BamWriter's no-argument
	 * constructor makes an instance with null notes that serves only to call this.
	 */
	public abstract AlignmentWriterPlugin getNewInstance(final AlignmentReportNotes notes, boolean callerIsAvaGui, ResettableIterator<AlignLine> guiAlignmentIterator);

	public final AlignmentReportNotes getNotes() {
		return alignmentReportNotes;
	}
	
	public final void setGuiAlignmentIterator(ResettableIterator<AlignLine> guiAlignmentIterator) {
		this.guiAlignmentIterator = guiAlignmentIterator;
		
	}
	
	public final ResettableIterator<AlignLine> getGuiAlignmentIterator() {
		return guiAlignmentIterator;
	}
	
	public final void setCallerIsAvaGui(boolean callerIsAvaGui) {
		this.callerIsAvaGui = callerIsAvaGui;
	}
	
	public final boolean isCallerAvaGui() {
		return callerIsAvaGui;
	}
	
	/**
	 * The writer is stored first so the write helpers work during writeReport. It is closed here
	 * only when the notes name a report file; otherwise it is left open for the caller. Timing
	 * starts before transformation and sorting, so it covers sorting, trimming and writing.
	 */
	@Override
	public final void execute(final Writer writer) {
		setWriter(writer);
		GapCollapsedAlignLineIterator gapCollapsedAlignments = null;

		final AlignmentReportNotes notes = getNotes();
		boolean mustSortAlignments;
		// GUI lines are reported in the order the iterator yields them. The anonymous parser
		// adapts the iterator to the parser interface, and its close resets the iterator so the
		// same lines can be replayed.
		if (isCallerAvaGui()) {
			mustSortAlignments = false;
			final AlignGroupParserBase parser;
			
			parser = new AlignGroupParserBase() {
		    	private ResettableIterator<AlignLine> guiAlignmentIterator;
		    	{
		    		// Captures the plugin's iterator once, when the parser is built.
		    		guiAlignmentIterator = getGuiAlignmentIterator();
		    	}

				@Override
				public AlignLine nextAlignLine() throws IOException {
					return guiAlignmentIterator.next();
				}

				@Override
				public void close() {
					guiAlignmentIterator.reset();
				}
				
			};
			gapCollapsedAlignments = new GapCollapsedAlignLineIterator(parser, notes.getAmpliconFilter());
		} else {
			// File-based lines are read with compression on and must be sorted afterwards.
			mustSortAlignments = true;
			final boolean mustCompressAlignments = true;
			try {
				gapCollapsedAlignments = new GapCollapsedAlignLineIterator(notes.getAlignGroup(), notes.getAlignmentFile(), notes.getAmpliconFilter(), mustCompressAlignments );
			} catch (IOException e) {
				LOG.error("Error reporting alignment for the given sample ("+notes.getSample().getName()+") and reference ("+notes.getRefSeq().getName()+"):", e);
				throw new CommandException(seqAlignUserErrorMsg, e);
			}
		}
		// Must happen before transformAlignments runs, because trimToRegion clips each line
		// against notes.getGapInfo().
		notes.setGapInfo(gapCollapsedAlignments.getGapInfo());
		
		long startTime = System.nanoTime();
		ResettableIterator<AlignLineLite> transformedAlignments = transformAlignments(notes, gapCollapsedAlignments);
		if (mustSortAlignments) {
			transformedAlignments = sortAlignments(notes, transformedAlignments);
		}
		try {
			writeReport(notes, transformedAlignments, writer);
		} finally {
			if ( null!= notes.getReportFilename()) {
				try {
					writer.close();
				} catch (IOException e) {
					LOG.error(e);
					throw new CommandException(seqAlignUserErrorMsg, e);
				}
			}
		}
		// Worked example: 125,250,000,000 ns gives 125 whole seconds, so minutes = 2, seconds =
		// 125 - 120 = 5, milliseconds = 125250 - 125000 = 250.
		if ( LOG.isInfoEnabled()) {
			long estimatedTime = System.nanoTime() - startTime;
			long minutes = (estimatedTime/1000000000L)/60;
			long seconds = (estimatedTime/1000000000L)-(minutes*60);
			long milliseconds = (estimatedTime/1000000L)-((minutes*60+seconds)*1000);
			LOG.info("TIMING: report align command completed in "+estimatedTime+" nanoseconds ("+minutes+" minutes, "+seconds+" seconds, "+milliseconds+" milliseconds).");		
		}

		
	}

	/**
	 * Eagerly drains the whole transformed iterator into an AlignmentSorter inside the anonymous
	 * class's initializer, so all trimming happens here, before writeReport starts. The returned
	 * iterator walks the sorter, and each reset starts a fresh pass over the sorted lines.
	 */
	private ResettableIterator<AlignLineLite> sortAlignments(final AlignmentReportNotes notes, final ResettableIterator<AlignLineLite> transformedAlignments) {
		final boolean mustCompressAlignments = true;   
		final int bufferedSortingBlockSizeInChar = 30000000;
		
		//where we store the sorted ones
		final AlignmentSorter alignmentSorter = new AlignmentSorter(notes.getReadType(), bufferedSortingBlockSizeInChar, mustCompressAlignments);//TODO allow user to override size?
		return new ResettableIterator<AlignLineLite>() {
			private Iterator<AlignLineLite> state;
			{
				while (transformedAlignments.hasNext()) {
					AlignLineLite alignment = transformedAlignments.next();
					// Trimming returns null for lines left empty, and those are dropped here, so
					// the sorted stream never contains null.
					if (null  != alignment)	alignmentSorter.add(alignment);
				}
				// Called once here so hasNext and next work without an explicit reset first.
				reset();
			}
			
			@Override
			public void reset() {
				state = alignmentSorter.iterator();
			}
			
			@Override
			public boolean hasNext() {
				return state.hasNext();
			}
			
			@Override
			public AlignLineLite next() {
				return state.next();
			}
						
			@Override
			public void remove() {
				state.remove();
			}
		};
	}

	/**
	 * Remembers only the most recent computed result in each of two slots: strand -1 uses the
	 * reverse slot, while strands 1 and 0 (the reference line) share the forward slot. A lookup
	 * hits only when the comparator finds the input equal to that slot's stored input, so only a
	 * repeat of the last cached line on the same slot is reused. The three counters record puts,
	 * hits and misses.
	 */
	static class CalcResultLookbackCache {
		private Comparator<? super AlignLineLite> comparator;
		/**
		 * Slots start as empty flyweights rather than null, which is why get tests isNull before
		 * comparing.
		 */
		private CalculationFlyweight lastFlyForwardStrand = new CalculationFlyweight();
		private CalculationFlyweight lastFlyReverseStrand = new CalculationFlyweight();
		
		private int numCachePuts = 0;
		private int numCacheHits = 0;
		private int numCacheMisses = 0;

		public CalcResultLookbackCache(Comparator<? super AlignLineLite> comparator) {
			this.comparator = comparator;
		}

		public void put(final CalculationFlyweight flyweight) {
			numCachePuts++;
			// Strand 0 is accepted only for a reference line (asserted) and shares the forward
			// slot; any other value is logged, still stored in the forward slot, and then throws
			// RuntimeException.
			switch (flyweight.getStrand()) {
			case -1:
				lastFlyReverseStrand = flyweight;
				break;
			case 0: 
				assert flyweight.isReferenceLine(): "expected a reference sequence for this strand orientation.";
				lastFlyForwardStrand = flyweight;
				break;
			case 1:
				lastFlyForwardStrand = flyweight;
				break;
			default:
				final String msg = "unexpected strand orientation! "+flyweight.getStrand();
				assert false:msg;
				LOG.error(msg);
				lastFlyForwardStrand = flyweight;
				throw new RuntimeException(msg);
			}
		}
		
		/**
		 * 
		 * @param input the raw alignment line being tested
		 * @return the cached flyweight for the same strand if it compares equal to the input, otherwise null
		 */
		public CalculationFlyweight get(final AlignLineLite input) {
			CalculationFlyweight result = null;
			// Every strand other than -1, including 0, is looked up in the forward slot, so a
			// stored reference line can be matched by a forward input if the comparator returns 0.
			if (-1 == input.getStrand()) {
				if (lastFlyReverseStrand.isNull()) {
					result = null;
				} else if (0==comparator.compare(lastFlyReverseStrand.getInput(), input)) {
					result = lastFlyReverseStrand;
				}
				
			} else {
				if (lastFlyForwardStrand.isNull()) {
					result = null;
				} else if (0==comparator.compare(lastFlyForwardStrand.getInput(), input)) {
					result = lastFlyForwardStrand;
				}
			}
			if ( null == result) {
				numCacheMisses++;
			} else {
				numCacheHits++;
			}
			return result;
		}
		
	}
	
	/**
	 * Trims each alignment to the report region as it is read, rather than aggregating everything to then go through it again.
	 */
	private ResettableIterator<AlignLineLite> transformAlignments(final AlignmentReportNotes reportNotes, final GapCollapsedAlignLineIterator gapCollapsedAlignmentsIt) {

		// Per-pass state for the trimming step. Each line is counted and looked up in the cache.
		// On a hit, a new line is built from the current line and the cached input and result. On
		// a miss, the input is recorded, a reference line first refreshes the trimming notes, and
		// the line is trimmed. Non-null results from misses are then cached.
		TransformedIterator.Transformer<AlignLineLite, AlignLineLite> xformer = new TransformedIterator.Transformer<AlignLineLite, AlignLineLite>(){
			private int numFilteredAlignments;
			private int numFinalReportsLines;
			private CalcResultLookbackCache calcResultCache;
			private CalculationFlyweight cachedCalcResult;
			private TrimmingRegionNotes trimmingRegionNotes;

			//{{ the constructor
			{
				final String referenceName = reportNotes.getRefSeq().getName();
				numFilteredAlignments = 0;
				numFinalReportsLines = 0;
				assert referenceName != null && referenceName.equals(reportNotes.getAlignGroup().getReferenceSequence().getName());
				
				final int ampliconExtremaLeftOffset = gapCollapsedAlignmentsIt.getAmpliconExtremaLeft();
				final int ampliconExtremaRightOffset = gapCollapsedAlignmentsIt.getAmpliconExtremaRight();
				// Worked example: refStart -1 means unset, so the start is position 1; refEnd -1
				// becomes ampliconExtremaRightOffset+1, e.g. 499 becomes 500, which trimToRegion
				// turns back into index 499 plus gap corrections.
				final int refStartTrimmer = (-1 == reportNotes.getRefStart())? 1: reportNotes.getRefStart();
				final int refEndTrimmer = (-1 == reportNotes.getRefEnd())? ampliconExtremaRightOffset+1: reportNotes.getRefEnd();
				
				final AlignLineLite refSeqAlignLineLite = gapCollapsedAlignmentsIt.getGapInfo().getRefSeq();
				final int gapRejectsLeftOfRefStart;
				final int gapRejectsInsideRefStartAndEndInclusive;
				{
					// Both counts start at zero and are filled in only by prepRegionToTrim when
					// the reference line passes through.
					gapRejectsLeftOfRefStart=0;
					gapRejectsInsideRefStartAndEndInclusive=0;
				}

				// The cache uses the sorter's calculation comparator for the read type.
				calcResultCache = new CalcResultLookbackCache(AlignmentSorter.getCalculationComparator(reportNotes.getReadType()));
				trimmingRegionNotes = new TrimmingRegionNotes(referenceName, refSeqAlignLineLite, ampliconExtremaLeftOffset,
						ampliconExtremaRightOffset, refStartTrimmer, refEndTrimmer, gapRejectsLeftOfRefStart,
						gapRejectsInsideRefStartAndEndInclusive);
			}//}} end constructor
			
			@Override
			public AlignLineLite xform(AlignLineLite alignLineLite) {
				numFilteredAlignments++;
				/**
				 * use a caching technique to avoid doing the same calculations over and over
				 */
				if ( null != (cachedCalcResult = calcResultCache.get(alignLineLite))) { //cache hit
					alignLineLite = new  AlignLineLite(alignLineLite, cachedCalcResult.getInput(), cachedCalcResult.getCalcResult());
					// Clearing this marks the hit, so the block below does not store the same
					// result again.
					cachedCalcResult = null;//exit the flow, this is a good result from the cache

				} else { //a cache miss
					cachedCalcResult = new CalculationFlyweight();
					cachedCalcResult.putInput(alignLineLite);
					
					// A reference line refreshes the gap counts before it is trimmed itself; lines
					// trimmed before the reference line arrives still see the zero counts set in
					// the initializer.
					if(alignLineLite.isReferenceLine()) {
						trimmingRegionNotes = prepRegionToTrim(reportNotes, trimmingRegionNotes, alignLineLite);
					}

					/**
					 * do the real workhorse below
					 * 
					 * NOTE: a null result is not put into the cache.
					 */
					alignLineLite = trimToRegion(alignLineLite, reportNotes, trimmingRegionNotes, isCallerAvaGui());
				}
				// A null result is counted neither as a report line nor in the cache, so an
				// identical line that trims away is recomputed each time.
				if ( null != alignLineLite) {
					numFinalReportsLines++;
					if (null != cachedCalcResult) {//we weren't lucky in the cache gods' favors this time, so we need update the cache before exiting the method
						cachedCalcResult.putCalcResult(alignLineLite);
						calcResultCache.put(cachedCalcResult);
					}
					
				}
				return alignLineLite;				
			}
			
		};
		
		// Wraps the gap-collapsed iterator so xformer is applied to each element as it is taken.
		final TransformedIterator<GapCollapsedAlignLineIterator, AlignLineLite> regionRestrictorIt = new TransformedIterator<GapCollapsedAlignLineIterator, AlignLineLite>(gapCollapsedAlignmentsIt, xformer);
		
		return regionRestrictorIt;
	}
	
	/**
	 * Objects being used to move the details of data
	 */

	final static class TrimmingRegionNotes {
		final private String referenceName;
		final private int ampliconExtremaLeftOffset;
		final private int ampliconExtremaRightOffset;
		final private int refStartTrimmer;
		final private int refEndTrimmer;
		/**
		 * Unlike the final fields above, these three are reassigned by prepRegionToTrim when the
		 * reference line is seen.
		 */
		private AlignLineLite refSeqAlignLineLite;
		private int gapRejectsLeftOfRefStart;
		private int gapRejectsInsideRefStartAndEndInclusive;
		
		private TrimmingRegionNotes( String referenceName, AlignLineLite refSeqAlignLineLite, int ampliconExtremaLeftOffset, int ampliconExtremaRightOffset, int refStartTrimmer, int refEndTrimmer, int gapRejectsLeftOfRefStart, int gapRejectsInsideRefStartAndEndInclusive) {
			this.referenceName = referenceName;
			this.ampliconExtremaLeftOffset = ampliconExtremaLeftOffset;
			this.ampliconExtremaRightOffset = ampliconExtremaRightOffset;
			this.refStartTrimmer = refStartTrimmer;
			this.refEndTrimmer = refEndTrimmer;
			this.refSeqAlignLineLite = refSeqAlignLineLite;
			this.gapRejectsLeftOfRefStart = gapRejectsLeftOfRefStart;
			this.gapRejectsInsideRefStartAndEndInclusive = gapRejectsInsideRefStartAndEndInclusive;
		}
	}

	/**
	 * Renames the reference line to the reference name and keeps it in the notes. When a region
	 * was requested, it also counts rejected gaps before the start and inside the region. Worked
	 * example: refStartTrimmer 10 gives c = 9 and b = 8, so the left count sums the gaps from 0 to
	 * 8 and from 8 to 9; d is refEndTrimmer - 1.
	 */
	private TrimmingRegionNotes prepRegionToTrim(final AlignmentReportNotes notes, final TrimmingRegionNotes trimNotes, AlignLineLite alignLineLite) {
		//prep the trimming region within the reference sequence
		alignLineLite.setName(trimNotes.referenceName);
		//and while we are at it we store this reference line in the trimming notes
		assert alignLineLite.isReferenceLine() : "Must be a Reference Sequence";
		trimNotes.refSeqAlignLineLite = alignLineLite;
		if (-1 != notes.getRefStart() || -1 != notes.getRefEnd()) {
			final int c = trimNotes.refStartTrimmer -1;
			int b = c-1;
			// Keeps b at or above zero: refStartTrimmer 1 gives c = 0 and b = -1, which is clamped
			// to 0.
			b = (0<b)? b:0;
			final int d = trimNotes.refEndTrimmer -1;
			
			trimNotes.gapRejectsLeftOfRefStart = GapCollapsedAlignLineIterator.getNumRejectedGapsInside(0, b, trimNotes.refSeqAlignLineLite);//recall that this is in the collapsed context
			trimNotes.gapRejectsLeftOfRefStart += GapCollapsedAlignLineIterator.getNumRejectedGapsInside(b, c, trimNotes.refSeqAlignLineLite);
			trimNotes.gapRejectsInsideRefStartAndEndInclusive = GapCollapsedAlignLineIterator.getNumRejectedGapsInside(c, d, trimNotes.refSeqAlignLineLite);
		}
		return trimNotes;
	}

	
	/**
	 * Pairs one input line with its trimmed result for the lookback cache. Every getter asserts
	 * that both share strand and reference status, so getters should be called only after both
	 * putInput and putCalcResult.
	 */
	static class CalculationFlyweight {
		private AlignLineLite input = null;
		private AlignLineLite calcResult = null;
		
		public CalculationFlyweight() {}

		//the enforcement of the data field invariants
		private void testInvariants() {
			assert input.getStrand()==calcResult.getStrand();
			assert input.isReferenceLine()==calcResult.isReferenceLine();
		}
		
		public void putInput(AlignLineLite input) {
			this.input = input;
		}

		public void putCalcResult(AlignLineLite calcResult) {
			this.calcResult = calcResult;
		}
		
		public AlignLineLite getInput() {
			testInvariants();
			return input;
		}

		public AlignLineLite getCalcResult() {
			testInvariants();
			return calcResult;
		}

		public int getStrand() {
			testInvariants();
			return input.getStrand();
		}

		public boolean isReferenceLine() {
			testInvariants();
			return input.isReferenceLine();
		}

		/**
		 * 
		 * @return true iff neither the input nor the calcResult has been put
		 */
		public boolean isNull() {
			return null == input && null == calcResult;
		}
	}
	
	/**
	 * Resets the iterator after beforeReport so a hook that reads ahead does not shift the writing
	 * pass. Null lines are skipped and not written; they reach here only from the unsorted GUI
	 * path. Any exception, including one from a subclass hook, is logged with sample and reference
	 * names and rethrown as CommandException.
	 */
	protected void writeReport(AlignmentReportNotes notes, ResettableIterator<AlignLineLite> filteredAlignmentsIt, Writer writer) {

		final String referenceName = notes.getRefSeq().getName();
		final String sampleName = notes.getSample().getName();
		try {
			boolean isAlignmentofIndividualReads = notes.getAlignGroup().isAlignmentofIndividualReads();
			
		  beforeReport(notes, filteredAlignmentsIt);
		
			filteredAlignmentsIt.reset();
			writeHeader(writer);
			int numFilteredAlignments = 0;
			int numFinalReportsLines = 0;
			while (filteredAlignmentsIt.hasNext()) {
				numFilteredAlignments++;
				AlignLineLite alignLineLite = filteredAlignmentsIt.next();
				//skip alignments that were trimmed away
				if (null == alignLineLite) continue;
				numFinalReportsLines++;

				writeLine(sampleName, isAlignmentofIndividualReads, alignLineLite, notes.getWrappingWidth(), writer);
			}
			//tidy up
			close();
			afterReport();
			
			LOG.info("Number of filtered alignments processed: "+numFilteredAlignments);
			LOG.info("Number of individual report lines written: "+numFinalReportsLines);
		} catch (Exception e) {
			LOG.error("Error reporting alignment for the given sample ("+sampleName+") and reference ("+referenceName+"):", e);
			throw new CommandException(seqAlignUserErrorMsg, e);
		}
	}
	
	/**
	 * Override this method to implement custom file tidy up at the end of file writing.
	 * @throws IOException 
	 */
	protected void close() throws IOException {		
	}
	
	private void setWriter(final Writer writer) {
		this.writer = writer;
		
	}

	/*******Some helper methods, in case you're too lazy to call the writer directly inside your overridden writeHeader() or writeLine() methods*************/
	public final void write(String s) throws IOException { writer.write(s); }
	/**
	 * These helpers write through the writer stored by execute, so they only work once execute has
	 * begun.
	 */
	public final void writeln() throws IOException { writeLineSeparator(); }
	public final void writeln(String s) throws IOException { writer.write(s); writeLineSeparator(); }
	public final void writeLineSeparator() throws IOException { writer.write(LINE_SEPARATOR); }
	/**
	 * Two separators: one ends the current line and the second leaves an empty line.
	 */
	public final void writeBlankLine() throws IOException { writeLineSeparator(); writeLineSeparator(); };
	//******* Could be overridden as you see fit.*************/
	protected void beforeReport(final AlignmentReportNotes notes, final ResettableIterator<AlignLineLite> filteredAlignmentsIt) {
	}
	protected void afterReport() {
	}
	//******* Probably will be overridden. (Or else what happened to the documentation for your fancy file format?*************/
	public void writeHeader(Writer writer) throws IOException {
	}
	/**
	 * The default writes nothing. AnnotationReporter calls this with wrappingWidth -1 and a null
	 * writer, so overrides reached that way must not rely on those two arguments.
	 */
	public void writeLine(String sampleName, boolean isAlignmentofIndividualReads, AlignLineLite alignLineLite, int wrappingWidth, final Writer writer) throws IOException {
	}
	
	/**
	 * First clips to the amplicon extrema. If a region was requested, 1-based reference positions
	 * become collapsed indices by adding rejected gaps, the line is clipped again and the extrema
	 * are narrowed. Worked example: start 10 with 3 gaps to its left gives 12; end 50 with 2 more
	 * gaps inside gives 49+3+2 = 54; extrema 5..100 narrow to 12..54, and a margin of 5 pads to
	 * 7..59.
	 */
	protected static AlignLineLite trimToRegion(AlignLineLite alignLineLite, AlignmentReportNotes notes, TrimmingRegionNotes trimNotes, boolean callerIsGUI) {

		int extremaLeftOffset = trimNotes.ampliconExtremaLeftOffset;
		int extremaRightOffset = trimNotes.ampliconExtremaRightOffset;

		alignLineLite = alignLineLite.clipTo(notes.getGapInfo(), extremaLeftOffset, extremaRightOffset);

		if (-1 != notes.getRefStart() || -1 != notes.getRefEnd()) {
			//convert the requested reference region into the collapsed context
			int collapsedRefStart = trimNotes.refStartTrimmer - 1 + trimNotes.gapRejectsLeftOfRefStart;
			int collapsedRefEnd = trimNotes.refEndTrimmer - 1 
					+ trimNotes.gapRejectsLeftOfRefStart
					+ trimNotes.gapRejectsInsideRefStartAndEndInclusive
			;

			alignLineLite = alignLineLite.clipTo(notes.getGapInfo(), collapsedRefStart, collapsedRefEnd);
			
			//narrow the extrema to the restriction region
			extremaLeftOffset = Math.max(extremaLeftOffset, collapsedRefStart);
			extremaRightOffset = Math.min(extremaRightOffset, collapsedRefEnd);
		} 
		// Emptiness is judged after clipping, so a read lying wholly outside the region becomes
		// null and is dropped by the caller.
		if ( 0 == alignLineLite.getAlignReadCollapsed().length() ) {
			alignLineLite = null;//skip empty alignments
		} else {
			//now give a report margin around the restriction region
			int marginExtremaLeftOffset = extremaLeftOffset-notes.getReportMargin();
			int marginExtremaRightOffset = extremaRightOffset+notes.getReportMargin();
			
			alignLineLite = alignLineLite.addMargins(notes.getGapInfo(), marginExtremaLeftOffset, marginExtremaRightOffset, callerIsGUI);
		}
		return alignLineLite;
	}
}
