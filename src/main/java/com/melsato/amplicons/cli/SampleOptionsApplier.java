/*
 * Lets commands set a sample's annotation: buildArgSpec declares the -annotation option, and
 * applyOptions later applies its parsed value to the given sample record.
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
import com.melsato.amplicons.project.Sample;

import java.util.Map;

public class SampleOptionsApplier extends AbstractRecordOptionsApplier<Sample> {
	private static final String OPT_ANNOTATION           = "-annotation";
	

	public SampleOptionsApplier(final CliUtils cliUtils, final Context context) {
		super(cliUtils, context);
	}

	@Override
	public final void buildArgSpec(final ArgSpecBuilder builder) {
		// The option accepts any value and is gated by the annotation-option predicate.
		builder.addOption(OPT_ANNOTATION, ArgPredicates.ANNOTATION_OPTION_P, ArgValidators.ANY);
	}

	@Override
	public final void applyOptions(final Map<String, String> options, final Sample record, final CliFeedback feedback) {
		
		Closure<String> setAnnotation = new Closure<String>() {
			@Override public void execute(String s) {
				record.setAnnotation(s);
			}
		};
		
		// Whether setAnnotation runs, and with what value, is left to onNullableOption, which
		// reads the -annotation entry from the options map.
		_cliUtils.onNullableOption(options, OPT_ANNOTATION, setAnnotation);
	}
}
