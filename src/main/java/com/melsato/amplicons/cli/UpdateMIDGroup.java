/*
 * Binds the "update midGroup" command name to the generic UpdateRecordHandler for MIDGroup
 * records, with a resolver and an options applier built on the same CliUtils and Context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.UpdateRecordHandler;
import com.melsato.amplicons.project.MIDGroup;

public final class UpdateMIDGroup extends UpdateRecordHandler<MIDGroup> {

	public UpdateMIDGroup(CliUtils cliUtils, Context context) {
		super(context, "update midGroup",
				new MIDGroupResolver(cliUtils, context),
				new MIDGroupOptionsApplier(cliUtils, context));
	}

}
