/*
 * Wires the "create blueprint" command to the generic CreateRecordHandler, fixing the record type
 * to PdrSequenceBlueprint and plugging in the sequence-blueprint resolver and options applier,
 * both built from the same CliUtils and Context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.CreateRecordHandler;
import com.melsato.amplicons.project.ProjectDataRecordType;
import com.melsato.amplicons.project.SequenceBlueprint;

public final class CreateBlueprint extends CreateRecordHandler<SequenceBlueprint> {

	public CreateBlueprint(CliUtils cliUtils, Context context) {
		super(context, "create blueprint", ProjectDataRecordType.PdrSequenceBlueprint,
				new SequenceBlueprintResolver(cliUtils, context),
				new SequenceBlueprintOptionsApplier(cliUtils, context));
	}

}
