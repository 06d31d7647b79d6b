/*
 * Binds the "update mid" command name to the generic UpdateRecordHandler for MIDSequence records,
 * supplying a MIDSequenceResolver and a MIDSequenceOptionsApplier that share one CliUtils and
 * Context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.UpdateRecordHandler;
import com.melsato.amplicons.project.MIDSequence;

public final class UpdateMIDSequence extends UpdateRecordHandler<MIDSequence> {

	public UpdateMIDSequence(CliUtils cliUtils, Context context) {
		super(context, "update mid",
				new MIDSequenceResolver(cliUtils, context),
				new MIDSequenceOptionsApplier(cliUtils, context));
	}

}
