/*
 * Binds the "update multiplexer" command name to the generic UpdateRecordHandler for Mux records,
 * supplying a MuxResolver and a MuxOptionsApplier over the same CliUtils and Context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.UpdateRecordHandler;
import com.melsato.amplicons.project.Mux;

public final class UpdateMux extends UpdateRecordHandler<Mux> {

	public UpdateMux(CliUtils cliUtils, Context context) {
		super(context, "update multiplexer",
				new MuxResolver(cliUtils, context),
				new MuxOptionsApplier(cliUtils, context));
	}

}
