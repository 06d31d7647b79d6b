/*
 * Defines the "rename blueprint" command by giving the generic rename-record handler the context
 * and a sequence-blueprint resolver built from the same utilities and context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RenameRecordHandler;
import com.melsato.amplicons.project.SequenceBlueprint;

public final class RenameBlueprint extends RenameRecordHandler<SequenceBlueprint> {

	public RenameBlueprint(final CliUtils cliUtils, final Context context) {
		super(context, "rename blueprint", new SequenceBlueprintResolver(cliUtils, context));
	}
}
