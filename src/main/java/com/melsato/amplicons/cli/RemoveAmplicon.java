/*
 * Defines the "remove amplicon" command by giving the generic remove-record handler the context
 * and an amplicon resolver built from the same utilities.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RemoveRecordHandler;
import com.melsato.amplicons.project.Amplicon;

public final class RemoveAmplicon extends RemoveRecordHandler<Amplicon> {

	public RemoveAmplicon(final CliUtils cliUtils, final Context context) {
		super(context, "remove amplicon", new AmpliconResolver(cliUtils, context));
	}
}
