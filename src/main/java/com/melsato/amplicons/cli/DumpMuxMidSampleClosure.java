/*
 * Writes assoc commands that link multiplexers to their MIDs and, where mapped, to samples; each
 * command is followed by a tab-separated table in a here-document. execute groups the project's
 * muxes by design encoding, skips those with no encoding, and writes the PRIMER1, PRIMER2, EITHER
 * and BOTH groups in that order. PRIMER1 and PRIMER2 groups each get one table. Each EITHER mux
 * gets a primer-1 table and a primer-2 table. Each BOTH mux gets single-primer tables for MIDs
 * that appear in no triplet, then a paired table built from its triplets. The getter and header
 * interfaces let dumpPrimerMidMuxes serve every single-primer case.
 */
package com.melsato.amplicons.cli;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxDesign;
import com.melsato.amplicons.project.MuxMapTriplet;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.backindex.OneToMany;
import com.melsato.io.csv.CSVWriterWrapper;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DumpMuxMidSampleClosure implements Closure<Writer> {
	
	/**
	 * Gives the sample for one MID of a mux, so one table routine can read primer-1 mappings,
	 * primer-2 mappings, or none.
	 */
	private static interface SampleGetter {
		
		Sample getSample(Mux mux, MIDSequence mid);
	}
	
	/**
	 * Chooses which MID set of a mux is listed in the table.
	 */
	private static interface MIDGetter {
		
		Set<MIDSequence> getMIDs(Mux mux);
	}
	
	/**
	 * Writes the header for a single-primer table, using the column flags computed in
	 * dumpPrimerMidMuxes.
	 */
	private static interface MIDHeaderWriter {
		
		void writeHeader(CSVWriter csvWriter,
						 boolean includeName,
						 boolean includeSample);
	}
	
	private static void dumpPrimerMidHeader(CSVWriter csvWriter,
									String midHeader,
									String ofMidGroupHeader,
									boolean includeName,
									boolean includeSample) {
	
		// The column count is two plus one for each flag. For example, includeName true and
		// includeSample false gives three cells: Multiplexer and the two MID headers. The cell
		// order must match dumpPrimerMidRow.
		String[] header = new String[2 +
									 (includeName ? 1 : 0) +
									 (includeSample ? 1 : 0)];
		
		int index = 0;
		
		if (includeName)
			header[index++] = "Multiplexer";

		header[index++] = midHeader;
		header[index++] = ofMidGroupHeader;

		if (includeSample)
			header[index] = "Sample";

		csvWriter.writeNext(header);
	}
	
	private static void dumpPrimer12MidHeader(CSVWriter csvWriter) {
			
		csvWriter.writeNext(
				new String[]{
						"Primer1Mid",
						"OfPrimer1MidGroup",
						"Primer2Mid",
						"OfPrimer2MidGroup",
						"Sample"});
	}
	
	
	private static void dumpPrimerMidRow(CliUtils cliUtils,
										 Mux mux, 
										 MIDSequence mid,
										 Sample sample,
										 CSVWriter csvWriter,
										 boolean includeName,
										 boolean includeSample) {

		// Cells are filled in the same count and order as dumpPrimerMidHeader. When includeSample
		// is false the sample argument is never read, so it may be null.
		String[] row = new String[2 +
								  (includeName ? 1 : 0) +
								  (includeSample ? 1 : 0)];
		
		int index = 0;
		
		if (includeName)
			row[index++] = mux.getName();

		row[index++] = mid.getName();
		
		row[index++] = cliUtils.getCanonicalNameOrNull(mid.getMIDGroup());
		
		if (includeSample)
			row[index] = cliUtils.getCanonicalNameOrNull(sample);

		csvWriter.writeNext(row);
	}
	

	
	private static void dumpMidPairRow(CliUtils cliUtils,
										 MIDSequence mid1,
										 MIDSequence mid2,
										 Sample sample,
										 CSVWriter csvWriter) {
		
		// Writes one row per MID pair, matching the five columns from dumpPrimer12MidHeader.
		String[] row =
				new String[]{
						mid1.getName(),
						cliUtils.getCanonicalNameOrNull(mid1.getMIDGroup()),
						mid2.getName(),
						cliUtils.getCanonicalNameOrNull(mid2.getMIDGroup()),
						cliUtils.getCanonicalNameOrNull(sample)};

		csvWriter.writeNext(row);
	}

	
	private static final String OPT_MULTIPLEXER = "-multiplexer";
	
	/**
	 * Writes the paired table for a single mux. The command always names the mux with
	 * -multiplexer, and the header always includes a Sample column.
	 */
	private static void dumpMuxMid12(CliUtils cliUtils,
								  Mux mux, 
								  List<MuxMapTriplet> triplets,
								  Writer writer) throws IOException {
		
		String muxName = cliUtils.quote(mux.getName());

		writer.write("assoc -checkMid false " +
					 OPT_MULTIPLEXER + " " + muxName + " -file - ");

		writer.write("<< HERE_TERMINATOR\n");
		
		CSVWriter csvWriter = new CSVWriterWrapper(writer, '\t');
		
		dumpPrimer12MidHeader(csvWriter);

		for(MuxMapTriplet triplet: triplets) {
			
			MIDSequence mid1 = triplet.getMID1Sequence();
			MIDSequence mid2 = triplet.getMID2Sequence();
			
			// Triplets that lack either MID are left out of the paired table.
			if (mid1 != null && mid2 != null)
			
				dumpMidPairRow(cliUtils,
							   mid1,
							   mid2,
							   triplet.getSample(),
							   csvWriter);
		}

		writer.write("HERE_TERMINATOR\n");
	}
	

	private final CliUtils _cliUtils;
	private final AmpliconProject _project;

	public DumpMuxMidSampleClosure(CliUtils cliUtils,
								   AmpliconProject project) {
		
		_cliUtils = cliUtils;
		_project = project;		
	}
	
	@Override
	public void execute(Writer writer) {
		
		try {

			Collection<Mux> muxes = _project.getMuxes();
			
			OneToMany<MuxDesign.MuxDesignEncoding, Mux> muxEncMap =
					new OneToMany<MuxDesign.MuxDesignEncoding, Mux>();
			
			for(Mux mux: muxes) {
				
				// A mux whose encoding is null joins no group, so none of its MIDs are written
				// here.
				MuxDesign.MuxDesignEncoding enc = 
						mux.getMuxDesignEncoding();
				
				if (enc != null)
					muxEncMap.add(enc, mux);
			}

			dumpPrimer1MidMuxes(_cliUtils,
								muxEncMap.getMany(
										MuxDesign.MuxDesignEncoding.PRIMER1),
								writer);
			
			dumpPrimer2MidMuxes(_cliUtils,
								muxEncMap.getMany(
										MuxDesign.MuxDesignEncoding.PRIMER2),
								writer);
			
			dumpEitherMidMuxes(_cliUtils,
							   muxEncMap.getMany(
									   MuxDesign.MuxDesignEncoding.EITHER),
							   writer);
			
			dumpBothMidMuxes(_cliUtils,
							 muxEncMap.getMany(
									   MuxDesign.MuxDesignEncoding.BOTH),
							 writer);

		} catch (IOException e) {
			
			throw new CommandException("I/O problem dumping multiplexer " +
									   "MIDs");
		}
	}

	private void dumpPrimerMidMuxes(CliUtils cliUtils,
									Collection<Mux> muxes,
									MIDHeaderWriter headerWriter,
									MIDGetter midGetter,
									SampleGetter sampleGetter,
									Writer writer)
																throws IOException {

		// An empty group writes nothing, not even the command line.
		if (muxes.size() == 0)
			return;
		
		PrimaryProjectDataRecordComparator sorter =
				new PrimaryProjectDataRecordComparator();

		Mux[] sortedMuxes = muxes.toArray(new Mux[0]);
		
		// Muxes are sorted with the record comparator, so output order does not depend on the
		// iteration order of the collection.
		if (muxes.size() > 1)

			Arrays.sort(sortedMuxes, sorter);

		boolean anySamples = false;
		boolean anyMIDs = false;

		// The scan sets anyMIDs when a mux has MIDs through midGetter. It sets both flags and
		// stops at the first mux that has samples. The Sample column therefore depends on
		// mux.getSamples(), not on what sampleGetter returns.
		for(Mux mux: sortedMuxes)
			
			if (mux.getSamples().size() > 0) { // sample case
				
				anySamples = true;
				anyMIDs = true;
				break;
			}
			else
				if (!anyMIDs && midGetter.getMIDs(mux).size() > 0)

					anyMIDs = true;				
		
		// If no mux in the group has any MIDs, no command is written.
		if (!anyMIDs)
			
			return;
		
		// With more than one mux, the name goes into a Multiplexer column and the command has no
		// -multiplexer option. With one mux A, the command reads assoc -checkMid false
		// -multiplexer followed by the quoted A, and the table has no name column.
		boolean includeNameInTable = sortedMuxes.length > 1;
		
		writer.write("assoc -checkMid false " +
				 (includeNameInTable ?
						 ""
					:
						OPT_MULTIPLEXER + " " +
						cliUtils.quote(sortedMuxes[0].getName()) + " ")
						);
		
		writer.write("-file - " +
					"<< HERE_TERMINATOR\n");
		
		CSVWriter csvWriter = new CSVWriterWrapper(writer, '\t');
	
		headerWriter.writeHeader(csvWriter, includeNameInTable, anySamples);
		
		for(Mux mux: sortedMuxes) {
			
			MIDSequence[] sortedMIDs =
					midGetter.getMIDs(mux).toArray(new MIDSequence[0]);
			
			// Each mux's MIDs are sorted with the same comparator, even when there is only one.
			Arrays.sort(sortedMIDs, sorter);
						
			for(MIDSequence mid: sortedMIDs) {
				
				Sample sample = null;
						
				// The sample getter is called only when the table has a Sample column; otherwise
				// null is passed and never read.
				if (anySamples)
					
					sample = sampleGetter.getSample(mux, mid);

				dumpPrimerMidRow(cliUtils,
								mux,
								mid,
								sample, // may be null via convention
								csvWriter,
								includeNameInTable,
								anySamples);
			}
		}
		
		writer.write("HERE_TERMINATOR\n");
	}

	private void dumpPrimer1MidMuxes(final CliUtils cliUtils,
									 Collection<Mux> muxes,
									 Writer writer)
																throws IOException {
		
		dumpPrimerMidMuxes(
				cliUtils,
				muxes,
				new MIDHeaderWriter() {

					@Override
					public void writeHeader(
									CSVWriter csvWriter,
									boolean includeName,
									boolean includeSample) {
						
						dumpPrimerMidHeader(
								csvWriter,
								"Primer1Mid",
								"OfPrimer1MidGroup",
								includeName,
								includeSample);
						}
				},
				new MIDGetter() {

					@Override
					public Set<MIDSequence> getMIDs(Mux mux) {
						
						return mux.getMID1Sequences();
					}					
				},
				new SampleGetter() {

					@Override
					public Sample getSample(Mux mux, MIDSequence mid) {
						
						return mux.getMID1Mapping(mid);
					}
					
				},
				writer);
	}

	private void dumpPrimer2MidMuxes(final CliUtils cliUtils,
									 Collection<Mux> muxes,
									 Writer writer)
																throws IOException {
		
		dumpPrimerMidMuxes(
				cliUtils,
				muxes,
				new MIDHeaderWriter() {

					@Override
					public void writeHeader(CSVWriter csvWriter,
											boolean includeName,
											boolean includeSample) {
						
						dumpPrimerMidHeader(
								csvWriter,
								"Primer2Mid",
								"OfPrimer2MidGroup",
								includeName,
								includeSample);
						}
				},
				new MIDGetter() {

					@Override
					public Set<MIDSequence> getMIDs(Mux mux) {
						
						return mux.getMID2Sequences();
					}					
				},
				new SampleGetter() {

					@Override
					public Sample getSample(Mux mux, MIDSequence mid) {

						return mux.getMID2Mapping(mid);
					}		
				},
				writer);
	}

	private void dumpEitherMidMuxes(CliUtils cliUtils,
									Set<Mux> muxes,
									Writer writer)
																throws IOException {
		
		// Each mux is passed on its own, so both of its tables name it with -multiplexer. The
		// one-element list is cleared and reused each time; dumpPrimerMidMuxes copies it into an
		// array before using it.
		Mux[] sortedMuxes = muxes.toArray(new Mux[0]);
		
		Arrays.sort(sortedMuxes, new PrimaryProjectDataRecordComparator());

		Collection<Mux> singleMux = new ArrayList<Mux>(1);
		
		for(Mux mux: sortedMuxes) {
			
			singleMux.clear();
			singleMux.add(mux);
			
			dumpPrimer1MidMuxes(cliUtils, singleMux, writer);
			dumpPrimer2MidMuxes(cliUtils, singleMux, writer);
			// A blank line follows each mux's pair of tables.
			writer.write('\n');
		}
	}

	private void dumpBothMidMuxes(
								CliUtils cliUtils,
								Set<Mux> muxes,
								Writer writer)
																throws IOException {
		
		Mux[] sortedMuxes = muxes.toArray(new Mux[0]);
		
		Arrays.sort(sortedMuxes, new PrimaryProjectDataRecordComparator());
		
		for(Mux mux: sortedMuxes)
			
			dumpBothMidMux(cliUtils, mux, writer);	
	}
	
	private void dumpBothMidMux(CliUtils cliUtils,
								Mux mux, 
								Writer writer)
																throws IOException {

		Set<MIDSequence> mid1Set = mux.getMID1Sequences();
		Set<MIDSequence> mid2Set = mux.getMID2Sequences();
		
		// The sets are copied so that removing matched MIDs leaves the mux's own sets unchanged.
		Set<MIDSequence> mid1SetWithoutSample =
				new HashSet<MIDSequence>(mid1Set);
		
		Set<MIDSequence> mid2SetWithoutSample =
				new HashSet<MIDSequence>(mid2Set);
		
		List<MuxMapTriplet> sortedTriplets =
				mux.getMuxMapTriplets(false);
		
		// Triplets are sorted by their natural order, so the paired rows come out in a fixed
		// order.
		Collections.sort(sortedTriplets);
		
		// Removes from the copies every MID that appears in a triplet, leaving only MIDs with no
		// triplet; the loop stops once both copies are empty. Example: MID1 {a, b}, MID2 {x} and
		// one triplet (a, x) leave {b} and {}. Only a Primer1Mid table for b is then written,
		// followed by the paired table.
		for(MuxMapTriplet triplet: sortedTriplets) {
			
			boolean bothEmpty = true;
			
			if (!mid1SetWithoutSample.isEmpty()) {
				
				bothEmpty = false;
				mid1SetWithoutSample.remove(triplet.getMID1Sequence());
			}
			
			if (!mid2SetWithoutSample.isEmpty()) {
				
				bothEmpty = false;
				mid2SetWithoutSample.remove(triplet.getMID2Sequence());
			}			
			
			if (bothEmpty)
				break;
		}

		List<Mux> singleMux = new ArrayList<Mux>();
		singleMux.add(mux);
		
		if (mid1SetWithoutSample.size() > 0)
		
			dumpPrimerMidMuxes(
					cliUtils,
					singleMux,
					new MIDHeaderWriter() {

						@Override
						public void writeHeader(CSVWriter csvWriter,
												boolean includeName,
												boolean includeSample) {
						
							dumpPrimerMidHeader(
									csvWriter,
									"Primer1Mid",
									"OfPrimer1MidGroup",
									includeName,
									includeSample);
						}
					},
					new MIDGetter() {

						@Override
						public Set<MIDSequence> getMIDs(Mux mux) {
						
							// Returns only the leftover primer-1 MIDs, not every primer-1 MID of
							// the mux.
							return mid1SetWithoutSample;
						}					
					},
					new SampleGetter() {

						@Override
						public Sample getSample(Mux mux, MIDSequence mid) {

							// Leftover MIDs have no triplet, so no sample is given. A Sample
							// column still appears if the mux has samples, and its cells come from
							// getCanonicalNameOrNull with a null sample.
							return null;
						}		
					},
					writer);
		
		if (mid2SetWithoutSample.size() > 0)
		
			dumpPrimerMidMuxes(
					cliUtils,
					singleMux,
					new MIDHeaderWriter() {

						@Override
						public void writeHeader(CSVWriter csvWriter,
												boolean includeName,
												boolean includeSample) {
						
							dumpPrimerMidHeader(
									csvWriter,
									"Primer2Mid",
									"OfPrimer2MidGroup",
									includeName,
									includeSample);
						}
					},
					new MIDGetter() {

						@Override
						public Set<MIDSequence> getMIDs(Mux mux) {
						
							return mid2SetWithoutSample;
						}					
					},
					new SampleGetter() {

						@Override
						public Sample getSample(Mux mux, MIDSequence mid) {

							return null;
						}		
					},
					writer);

		// The paired table is written last and receives every triplet, including any with a
		// missing MID, which dumpMuxMid12 leaves out.
		dumpMuxMid12(cliUtils, mux, sortedTriplets, writer);
	}
}
