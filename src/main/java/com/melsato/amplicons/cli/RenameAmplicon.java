/*
 * Defines the "rename amplicon" command by giving the generic rename-record handler the context
 * and an amplicon resolver built from the same utilities.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RenameRecordHandler;
import com.melsato.amplicons.project.Amplicon;

public final class RenameAmplicon extends RenameRecordHandler<Amplicon> {

	public RenameAmplicon(final CliUtils cliUtils, final Context context) {
		super(context, "rename amplicon", new AmpliconResolver(cliUtils, context));
	}
}
