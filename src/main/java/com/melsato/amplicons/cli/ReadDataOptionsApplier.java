/*
 * Declares and applies the editable options of a read data record: annotation, blueprint, active
 * flag, read group and original path. buildArgSpec registers each option with its validator, and a
 * predicate where one is given. applyOptions then reads the parsed map in that order. Annotation,
 * blueprint and original path go through onNullableOption closures, while active and read group
 * are applied only when their key is present. Blueprint and read group names are resolved to
 * records through the context's indices.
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
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.SequenceBlueprint;

import java.util.Map;

public class ReadDataOptionsApplier extends AbstractRecordOptionsApplier<ReadData> {

	public ReadDataOptionsApplier(final CliUtils cliUtils, final Context context) {
		super(cliUtils, context);
	}

	private static final String OPT_ANNOTATION = "-annotation";

	private static final String OPT_ACTIVE = "-active";

	private static final String OPT_READ_GROUP = "-readGroup";

	private static final String OPT_BLUEPRINT = "-blueprint";

	private static final String OPT_ORIGINAL_PATH = "-originalPath";

	@Override
	public final void buildArgSpec(final ArgSpecBuilder builder) {
		builder.addOption(
				ReadDataOptionsApplier.OPT_ANNOTATION,
				ArgPredicates.ANNOTATION_OPTION_P,
				ArgValidators.ANY);
		// The active value must pass the boolean validator before applyOptions converts it.
		builder.addOption(
				ReadDataOptionsApplier.OPT_ACTIVE,
				ArgValidators.BOOLEAN);
		builder.addOption(
				ReadDataOptionsApplier.OPT_READ_GROUP,
				ArgValidators.ANY);
		builder.addOption(
				ReadDataOptionsApplier.OPT_BLUEPRINT,
				ArgPredicates.BLUEPRINT_OPTION_P,
				ArgValidators.ANY);
		builder.addOption(
				ReadDataOptionsApplier.OPT_ORIGINAL_PATH,
				ArgValidators.ANY);
	}

	@Override
	public final void applyOptions(final Map<String, String> options, final ReadData record,
			final CliFeedback feedback) {


		// annotation

		Closure<String> setAnnotation = new Closure<String>() {
			@Override
			public void execute(final String value) {
				record.setAnnotation(value);
			}
		};
		this._cliUtils.onNullableOption(options,
				ReadDataOptionsApplier.OPT_ANNOTATION,
				setAnnotation);

		// blueprint
		Closure<String> setBlueprint = new Closure<String>() {
			@Override
			public void execute(final String value) {
				// A null value sets no blueprint; any text is resolved by name through the index
				// lookup in getOneSequenceBlueprint.
				SequenceBlueprint blueprint =
					(value == null) ? null
						: ReadDataOptionsApplier.this._cliUtils.getOneSequenceBlueprint(
								ReadDataOptionsApplier.this._context.getIndices(), value);

				record.setSequenceBlueprint(blueprint);
			}
		};

		this._cliUtils.onNullableOption(options, ReadDataOptionsApplier.OPT_BLUEPRINT, setBlueprint);

		// active
		if (options.containsKey(ReadDataOptionsApplier.OPT_ACTIVE)) {
			final String activeString = options.get(ReadDataOptionsApplier.OPT_ACTIVE);
			record.setActive(this._cliUtils.getBooleanOption(activeString));
		}

		// ReadGroup

		if (options.containsKey(ReadDataOptionsApplier.OPT_READ_GROUP)) {
			final ReadDataGroup group =
				this._cliUtils.getOneReadDataGroup(
						this._context.getIndices(),
						options.get(ReadDataOptionsApplier.OPT_READ_GROUP));

			record.setReadDataGroup(group);
		}

		// overriding original path.

		Closure<String> setOriginalPath = new Closure<String>() {
			@Override
			public void execute(final String value) {
				record.setOriginalPath(value);
			}
		};
		this._cliUtils.onNullableOption(options,
				ReadDataOptionsApplier.OPT_ORIGINAL_PATH,
				setOriginalPath);
	}
}
