/*
 * Defines the "remove mid" command by giving the generic remove-record handler the context and a
 * MID-sequence resolver built from the same utilities and context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RemoveRecordHandler;
import com.melsato.amplicons.project.MIDSequence;

public final class RemoveMIDSequence extends RemoveRecordHandler<MIDSequence> {

	public RemoveMIDSequence(final CliUtils cliUtils, final Context context) {
		super(context, "remove mid", new MIDSequenceResolver(cliUtils, context));
	}
}
