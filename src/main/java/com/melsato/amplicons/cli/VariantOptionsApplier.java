/*
 * Applies command-line options to a Variant record: annotation, pattern (stored as the variant's
 * actions), global status and reference sequence. It can then parse the resulting pattern to
 * reject malformed ones. buildArgSpec declares the options. applyOptions sets the first three
 * through onNullableOption closures, then calls applyReferenceSequence with the variant index, and
 * runs the pattern check last, which is on by default.
 */
package com.melsato.amplicons.cli;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.AbstractRecordOptionsApplier;
import com.melsato.amplicons.cli.engine.ArgPredicates;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.ToHasReferenceSequenceVariant;
import com.melsato.amplicons.project.ProjectIndices;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.VariantIndex;
import com.melsato.amplicons.view.cells.VariantActionListParser;

import java.util.Map;

public class VariantOptionsApplier extends AbstractRecordOptionsApplier<Variant> {

	private static final String OPT_ANNOTATION = "-annotation";
	private static final String OPT_PATTERN = "-pattern";
	private static final String OPT_STATUS = "-status";

	/**
	 * A boolean option; only an explicit false skips the pattern check at the end of applyOptions.
	 */
	public static final String OPT_CHECK_PATTERN_OPTION = "-checkPattern";
	
	/**
	 * The test ignores case and needs only a prefix, so "ACC", "Accepted" and "acc" all match
	 * "acc".
	 */
	private static boolean isStatusMatches(String s, String prefix) {
		String lowerS = s.toLowerCase();
		return lowerS.startsWith(prefix.toLowerCase());
	}
	
	/**
	 * Only the leading letters decide the status: "rej" and "REJECTED" both give REJECTED. Any
	 * other string throws, because the VARIANT_STATUS validator is expected to have refused it
	 * first.
	 */
	private static Variant.VariantStatus getStatus(String s) {

		if (isStatusMatches(s, "acc")) { return Variant.VariantStatus.ACCEPTED; }
		if (isStatusMatches(s, "rej")) { return Variant.VariantStatus.REJECTED; }
		if (isStatusMatches(s, "put")) { return Variant.VariantStatus.PUTATIVE; }

		throw new RuntimeException("There should be no way to get an illegal string here '" + s + "'");
	}
	
	public VariantOptionsApplier(CliUtils cliUtils, Context context) {
		super(cliUtils, context);
	}

	@Override
	public final void buildArgSpec(ArgSpecBuilder builder) {
		// In each three-argument form the second and third strings join to the full name: "-ref" +
		// "erence", "-pat" + "tern", "-stat" + "us".
		builder.addOption("-reference", "-ref", "erence", ArgValidators.ANY);
		builder.addOption(OPT_ANNOTATION, ArgPredicates.ANNOTATION_OPTION_P, ArgValidators.ANY);
		builder.addOption(OPT_PATTERN, "-pat", "tern", ArgValidators.ANY);
		builder.addOption(OPT_STATUS, "-stat", "us", ArgValidators.VARIANT_STATUS);
		builder.addOption(OPT_CHECK_PATTERN_OPTION, ArgValidators.BOOLEAN);
	}

	@Override
	public final void applyOptions(Map<String, String> options, final Variant record, CliFeedback feedback) {

		Closure<String> setAnnotation = new Closure<String>() {
			@Override
			public void execute(String s) {
				record.setAnnotation(s);
			}
		};

		_cliUtils.onNullableOption(options, OPT_ANNOTATION, setAnnotation);

		Closure<String> setPattern = new Closure<String>() {
			@Override
			public void execute(String s) {
				record.setActions(s);
			}
		};

		_cliUtils.onNullableOption(options, OPT_PATTERN, setPattern);

		// Unlike the annotation and pattern setters, this closure treats a null value as
		// impossible and throws on it.
		Closure<String> setStatus = new Closure<String>() {
			@Override
			public void execute(String s) {
				if (s == null) {
					throw new RuntimeException("There should be no way to get here, since the validator should have taken care of this");
				} else {
					record.setGlobalStatus(getStatus(s));
				}
			}
		};

		_cliUtils.onNullableOption(options, OPT_STATUS, setStatus);

		ProjectIndices indices = _context.getIndices();

		VariantIndex index = indices.getVariantIndex();

		// The reference is applied after the other fields and before the pattern check, so the
		// check below reads the reference as this call leaves it.
		_cliUtils.applyReferenceSequence(
				new ToHasReferenceSequenceVariant(),
				indices, options, index, record);
		
		// Defaults to true, so patterns are checked unless -checkPattern is given as false.
		boolean checkPattern = _cliUtils.getBooleanOption(options,
				OPT_CHECK_PATTERN_OPTION, true);
		
		
		// Parsing needs both a pattern and a reference that has a sequence; when either is
		// missing, the pattern is accepted without a check.
		if  (checkPattern 
			&& record.getActions() != null 
			&& record.getReferenceSeq() != null 
			&& record.getReferenceSeq().hasSequence()) {
			// Building the parser is enough to parse the record. An error becomes a
			// CommandException that carries the parser's fixed-width error message.
			VariantActionListParser vParser = new VariantActionListParser(record);
			if (vParser.hasError()) {
				throw new CommandException("Problem parsing pattern of Variant " + record.getName(), null, vParser.getFixedWidthErrorMessage());
			}
		}

	}

}
