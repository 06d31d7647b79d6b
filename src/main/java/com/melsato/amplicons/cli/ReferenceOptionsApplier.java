/*
 * Declares and applies the -sequence and -annotation options of reference sequence records.
 * buildArgSpec registers sequence with the nucleotide validator and annotation with the annotation
 * predicate. applyOptions then runs a closure for each through onNullableOption, sequence first.
 */
package com.melsato.amplicons.cli;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.AbstractRecordOptionsApplier;
import com.melsato.amplicons.cli.engine.ArgPredicates;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.project.ReferenceSequence;

import java.util.Map;

public class ReferenceOptionsApplier extends AbstractRecordOptionsApplier<ReferenceSequence> {


	public ReferenceOptionsApplier(final CliUtils cliUtils, final Context context) {
		super(cliUtils, context);
	}

	private static final String OPT_SEQUENCE = "-sequence";

	private static final String OPT_ANNOTATION = "-annotation";

	@Override
	public final void buildArgSpec(final ArgSpecBuilder builder) {
		// The sequence option is registered with two literal strings in place of a predicate, and
		// its value must pass the nucleotide validator.
		builder.addOption(
				ReferenceOptionsApplier.OPT_SEQUENCE,
				"-seq",
				"uence",
				ArgValidators.NUCLEOTIDES);
		builder.addOption(
				ReferenceOptionsApplier.OPT_ANNOTATION,
				ArgPredicates.ANNOTATION_OPTION_P,
				ArgValidators.ANY);
	}

	@Override
	public final void applyOptions(final Map<String, String> options, final ReferenceSequence record,
			final CliFeedback feedback) {

		Closure<String> setSequence = new Closure<String>() {
			@Override
			public void execute(final String value) {
				// Null clears the sequence; any other value is stored in the canonical form from
				// getCanonicalSequence rather than as typed.
				if (value == null) {
					record.setSequence(null);
				}
				else {
					record.setSequence(ReferenceOptionsApplier.this._cliUtils.getCanonicalSequence(value));
				}
			}
		};
		this._cliUtils.onNullableOption(options,
				ReferenceOptionsApplier.OPT_SEQUENCE,
				setSequence);

		// The annotation is stored exactly as given, null included.
		Closure<String> setAnnotation = new Closure<String>() {
			@Override
			public void execute(final String value) {
				record.setAnnotation(value);
			}
		};
		this._cliUtils.onNullableOption(options,
				ReferenceOptionsApplier.OPT_ANNOTATION,
				setAnnotation);
	}
}
