/*
 * Implements the "report variantHits" project command, which writes one CSV row per detected
 * sample-variant hit. execute accepts no positional arguments, loads the project's detected
 * variant data, then asks CliUtils.withCsvWriter for a writer, passing a closure that writes the
 * header and walks the hits. Rows come from a DetectedSampleVariantTupleBySampleIterator over a
 * DetSamVarModelBoth bound to the project, and hits whose variant is not an active record are
 * dropped. Failures in loading or writing reach the caller as a CommandException with a fixed
 * message, after the cause is logged.
 */
package com.melsato.amplicons.cli;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.AbstractProjectHandler;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.analysis.sampleVariants.ColumnSortInfo;
import com.melsato.analysis.sampleVariants.DataFilter;
import com.melsato.analysis.sampleVariants.DetSamVarModelBoth;
import com.melsato.analysis.sampleVariants.DetectedSampleVariantTupleBySampleIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ReportVariantHits extends AbstractProjectHandler {
	private static final Log LOG = LogFactory.getLog(ReportVariantHits.class);

	/**
	 * Writes the ten column titles as the first CSV row; their order must match the values list
	 * built in report(tuple, writer), so adding or moving a column means changing both.
	 */
	private static void reportHeader(final CSVWriter csvWriter) {
		final List<String> columns = new LinkedList<String>();

		columns.add("Reference Name");
		columns.add("Variant Name");
		columns.add("Variant Status");
		columns.add("Variant Pattern");
		columns.add("Sample Name");
		columns.add("Forward Hits");
		columns.add("Forward Denom");
		columns.add("Reverse Hits");
		columns.add("Reverse Denom");
		columns.add("Read Type");

		csvWriter.writeNext(columns.toArray(new String[]{}));
	}

	/**
	 * Maps the tuple's integer read type to the Read Type label; any value other than the two
	 * known constants throws a RuntimeException, which execute's catch turns into a
	 * CommandException.
	 */
	private static String getReadTypeString(final DetectedSampleVariantTuple tuple) {
		final int readType = tuple.getReadType();

		switch (readType) {
		case DetectedSampleVariantTuple.CONSENSUS_READ_TYPE:
			return "Consensus";
		case DetectedSampleVariantTuple.INDIVIDUAL_READ_TYPE:
			return "Individual";
		default:
			throw new RuntimeException("Unknown read type '" + readType + "'");
		}
	}

	/**
	 * Emits one row per hit, or nothing when its variant is not an active record. Counts and
	 * depths are written as decimal strings, e.g. a forward count of 12 over a depth of 40 gives
	 * "12" and "40" in Forward Hits and Forward Denom.
	 */
	private static void report(final DetectedSampleVariantTuple tuple, final CSVWriter csvWriter) {
		final Variant variant = tuple.getVariant();
		if (variant.isActiveRecord()) {
			final ReferenceSequence reference = variant.getReferenceSeq();
			final Sample sample = tuple.getSample();

			final List<String> values = new LinkedList<String>();

			values.add(reference.getName());
			values.add(variant.getName());
			// The status column holds the lower-cased user-facing name of the variant's global
			// status, and the Variant Pattern column is filled from getActions.
			values.add(variant.getGlobalStatus().getUserName().toLowerCase());
			values.add(variant.getActions());
			values.add(sample.getName());
			values.add(String.valueOf(tuple.getForwardCount()));
			values.add(String.valueOf(tuple.getForwardDepth()));
			values.add(String.valueOf(tuple.getReverseCount()));
			values.add(String.valueOf(tuple.getReverseDepth()));
			values.add(getReadTypeString(tuple));

			csvWriter.writeNext(values.toArray(new String[] {}));
		}
	}

	private static void report(final Sample sample, final CSVWriter csvWriter) {
		final List<DetectedSampleVariantTuple> dsvts = new ArrayList<DetectedSampleVariantTuple>();
		for (final DetectedSampleVariantTuple dsvt : sample.getDetectedSampleVariants()) {
			final Variant v = dsvt.getVariant();
			if (v != null && v.isActiveRecord())
				dsvts.add(dsvt);
		}
		Collections.sort(dsvts, new Comparator<DetectedSampleVariantTuple>() {
			private final PrimaryProjectDataRecordComparator primComp = new PrimaryProjectDataRecordComparator(); 

			@Override
			public int compare(final DetectedSampleVariantTuple o1, final DetectedSampleVariantTuple o2) {
				final Variant variant1 = o1.getVariant(), variant2 = o2.getVariant();
				if (variant1 == variant2) {
					// consensus reads (type 0) sort after individual reads
					if (o1.getReadType() == o2.getReadType())
						return 0;
					else if (o1.getReadType() == DetectedSampleVariantTuple.CONSENSUS_READ_TYPE)
						return 1;
					else
						return -1;
				}
				else {
					final int refCompare = primComp.compare(variant1.getReferenceSeq(), variant2.getReferenceSeq());
					if (refCompare != 0)
						return refCompare;

					final int varCompare = primComp.compare(variant1, variant2);
					if (varCompare != 0)
						return varCompare;

					if (o1.getReadType() == o2.getReadType())
						return 0;
					else if (o1.getReadType() == DetectedSampleVariantTuple.CONSENSUS_READ_TYPE)
						return 1;
					else
						return -1;
				}
			}
		});

		for (final DetectedSampleVariantTuple tuple : dsvts)
			report(tuple, csvWriter);
	}

	@SuppressWarnings("unused")
    private static void reportOld(final AmpliconProject project, final CSVWriter csvWriter) {
		reportHeader(csvWriter);

		final List<Sample> sampleList = new ArrayList<Sample>(project.getSamples());
		Collections.sort(sampleList, new PrimaryProjectDataRecordComparator());

		for (final Sample sample : sampleList)
			report(sample, csvWriter);
	}

	/**
	 * Writes the header, then passes every tuple the by-sample iterator yields to the per-tuple
	 * report, which applies the active-variant filter.
	 */
	private static void report(final AmpliconProject project, final CSVWriter csvWriter) {
		reportHeader(csvWriter);
		
		final DetSamVarModelBoth dsvm = new DetSamVarModelBoth();
		try {
			// The model is bound to the project before the iterator is built on it; setProject is
			// a call that can raise the IOException caught below.
			dsvm.setProject(project);
			final DetectedSampleVariantTupleBySampleIterator dsvtIterator = new DetectedSampleVariantTupleBySampleIterator(project, dsvm);
			// Fresh ColumnSortInfo and DataFilter objects are passed unchanged, so ordering and
			// filtering are whatever those defaults give.
			final ColumnSortInfo csi = new ColumnSortInfo();
			final DataFilter df = new DataFilter();
			dsvtIterator.setSortInfo(csi, df);

			while (dsvtIterator.hasNext())
				report(dsvtIterator.next(), csvWriter);
		}
		catch (final IOException ioe) {
			LOG.error("Error while generating Variant Hits report:" + ioe, ioe);
			throw new CommandException("Error reporting variant hit statistics");
		}
	}

	/**
	 * Adapts the report to CliUtils.withCsvWriter: the writer is set up there from the parsed
	 * options, and the closure only fills it.
	 */
	private static void report(final CliUtils cliUtils, final Context context, final CliFeedback feedback, final Map<String, String> options, final AmpliconProject project) {
		final Closure<CSVWriter> c = new Closure<CSVWriter>() {
			@Override
			public void execute(final CSVWriter csvWriter) {
				report(project, csvWriter);
			}
		};

		cliUtils.withCsvWriter(context, feedback, options, c);
	}


	public ReportVariantHits(final Context context) {
		super(context, "report variantHits");
	}

	@Override
	protected ArgSpec getArgSpec() {
		// Declares -outputFile and -format with no value checking; neither is read here, since the
		// whole options map is handed on to withCsvWriter.
		final ArgSpecBuilder spec = new ArgSpecBuilderImpl();
		spec.addOption("-outputFile", ArgValidators.ANY);
		spec.addOption("-format", ArgValidators.ANY);

		return spec;
	}

	@Override
	protected HandlerResult execute(final Map<String, String> options, final AmpliconProject project, final Command command) {
		final List<String> args = command.getArguments();
		final int numArgs = args.size();

		final CliFeedback feedback = command.getFeedback();

		// Only the bare command is accepted; any positional argument makes it throw before the
		// project is touched.
		if (numArgs == 0) {
			try {
				// Detected variant data is loaded first because the report reads hits from the
				// project; a failure here stops the command before any writer is requested.
				project.getDetectedVariantManager().load(true);
			}
			catch (final Exception e) {
				LOG.error("Error loading variant hit statistics:" + e);
				throw new CommandException("Error loading variant hit statistics");
			}

			try {
				report(_cliUtils, _context, feedback, options, project);
				return new HandlerResultImpl();
			}
			catch (final Exception e) {
				LOG.error("Error reporting variant hit statistics:" + e);
				throw new CommandException("Error reporting variant hit statistics");
			}
		}
		else
			throw new CommandException("The '" + _commandName + "' command expects no arguments");
	}
}
