/*
 * Defines the "rename mid" command by giving the generic rename-record handler the context and a
 * MID-sequence resolver built from the same utilities and context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RenameRecordHandler;
import com.melsato.amplicons.project.MIDSequence;

public final class RenameMIDSequence extends RenameRecordHandler<MIDSequence> {

	public RenameMIDSequence(final CliUtils cliUtils, final Context context) {
		super(context, "rename mid", new MIDSequenceResolver(cliUtils, context));
	}
}
