/*
 * Registers the single -annotation option for read data group commands and applies it to a group
 * record. buildArgSpec declares what the option parser accepts. applyOptions later reads the
 * parsed map and hands the value to a closure that sets the annotation.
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
import com.melsato.amplicons.project.ReadDataGroup;

import java.util.Map;

public class ReadDataGroupOptionsApplier extends AbstractRecordOptionsApplier<ReadDataGroup> {



	public ReadDataGroupOptionsApplier(final CliUtils cliUtils, final Context context) {
		super(cliUtils, context);
	}

	private static final String OPT_ANNOTATION = "-annotation";

	@Override
	public void buildArgSpec(final ArgSpecBuilder builder) {
		builder.addOption(
			ReadDataGroupOptionsApplier.OPT_ANNOTATION,
			ArgPredicates.ANNOTATION_OPTION_P,
			ArgValidators.ANY);
	}

	@Override
	public void applyOptions(final Map<String, String> options, final ReadDataGroup record,
			final CliFeedback feedback) {

		// The closure passes its value straight to setAnnotation, so a null it receives clears the
		// annotation.
		Closure<String> setAnnotation = new Closure<String>() {
			@Override
			public void execute(final String value) {
				record.setAnnotation(value);
			}
		};
		// Keyed by the same constant that buildArgSpec registered, so only a value parsed for that
		// option reaches the closure.
		this._cliUtils.onNullableOption(
				options,
				ReadDataGroupOptionsApplier.OPT_ANNOTATION,
				setAnnotation);

	}
}
