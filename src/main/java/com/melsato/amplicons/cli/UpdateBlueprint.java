/*
 * Binds the "update blueprint" command name to the generic UpdateRecordHandler, passing it a
 * SequenceBlueprintResolver and a SequenceBlueprintOptionsApplier that share the same CliUtils and
 * Context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.UpdateRecordHandler;
import com.melsato.amplicons.project.SequenceBlueprint;

public final class UpdateBlueprint extends UpdateRecordHandler<SequenceBlueprint> {

	public UpdateBlueprint(CliUtils cliUtils, Context context) {
		super(context, "update blueprint",
				new SequenceBlueprintResolver(cliUtils, context),
				new SequenceBlueprintOptionsApplier(cliUtils, context));
	}

}
