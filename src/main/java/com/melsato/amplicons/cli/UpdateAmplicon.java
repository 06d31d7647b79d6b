/*
 * Wires the update amplicon command to the generic update handler, giving it an amplicon resolver
 * to find records and an amplicon options applier to change them, both built with the same
 * utilities and context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.UpdateRecordHandler;
import com.melsato.amplicons.project.Amplicon;

public final class UpdateAmplicon extends UpdateRecordHandler<Amplicon> {
	public UpdateAmplicon(CliUtils cliUtils, Context context) {
		super(context, "update amplicon", new AmpliconResolver(cliUtils, context), new AmpliconOptionsApplier(cliUtils, context));
	}
}
