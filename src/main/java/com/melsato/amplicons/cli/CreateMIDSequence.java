/*
 * Defines the "create mid" command for PdrMIDSequence records on top of CreateRecordHandler, with
 * MIDSequenceResolver and MIDSequenceOptionsApplier supplying the per-type behaviour.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.CreateRecordHandler;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.ProjectDataRecordType;

public final class CreateMIDSequence extends CreateRecordHandler<MIDSequence> {

	public CreateMIDSequence(CliUtils cliUtils, Context context) {
		// Users type "mid", not "midSequence", for this command.
		super(context, "create mid", ProjectDataRecordType.PdrMIDSequence,
				new MIDSequenceResolver(cliUtils, context),
				new MIDSequenceOptionsApplier(cliUtils, context));
	}

}
