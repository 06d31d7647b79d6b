/*
 * Defines the "remove blueprint" command by giving the generic remove-record handler the context
 * and a sequence-blueprint resolver built from the same utilities and context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RemoveRecordHandler;
import com.melsato.amplicons.project.SequenceBlueprint;

public final class RemoveBluePrint extends RemoveRecordHandler<SequenceBlueprint> {

	public RemoveBluePrint(final CliUtils cliUtils, final Context context) {
		super(context, "remove blueprint", new SequenceBlueprintResolver(cliUtils, context));
	}
}
