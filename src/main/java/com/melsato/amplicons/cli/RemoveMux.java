/*
 * Defines the "remove multiplexer" command by giving the generic remove-record handler the context
 * and a Mux resolver built from the same utilities.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RemoveRecordHandler;
import com.melsato.amplicons.project.Mux;

public final class RemoveMux extends RemoveRecordHandler<Mux> {

	public RemoveMux(final CliUtils cliUtils, final Context context) {
		super(context, "remove multiplexer", new MuxResolver(cliUtils, context));
	}
}
