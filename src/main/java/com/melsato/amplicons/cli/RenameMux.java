/*
 * Defines the "rename multiplexer" command by giving the generic rename-record handler the context
 * and a Mux resolver built from the same utilities.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RenameRecordHandler;
import com.melsato.amplicons.project.Mux;

public final class RenameMux extends RenameRecordHandler<Mux> {

	public RenameMux(final CliUtils cliUtils, final Context context) {
		super(context, "rename multiplexer", new MuxResolver(cliUtils, context));
	}
}
