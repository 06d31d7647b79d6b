/*
 * Maps the "create multiplexer" command onto CreateRecordHandler for PdrMux records, using the Mux
 * resolver and options applier.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.CreateRecordHandler;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.ProjectDataRecordType;

public final class CreateMux extends CreateRecordHandler<Mux> {

	public CreateMux(CliUtils cliUtils, Context context) {
		// The command word is "multiplexer" even though the record type is Mux.
		super(context, "create multiplexer", ProjectDataRecordType.PdrMux,
				new MuxResolver(cliUtils, context),
				new MuxOptionsApplier(cliUtils, context));
	}

}
