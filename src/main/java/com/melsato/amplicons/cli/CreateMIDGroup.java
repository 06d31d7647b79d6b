/*
 * Defines the "create midGroup" command as a CreateRecordHandler for PdrMIDGroup records; the
 * MIDGroup resolver and options applier receive the handler's own CliUtils and Context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.CreateRecordHandler;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.ProjectDataRecordType;

public final class CreateMIDGroup extends CreateRecordHandler<MIDGroup> {

	public CreateMIDGroup(CliUtils cliUtils, Context context) {
		// Users type the command word as "midGroup".
		super(context, "create midGroup", ProjectDataRecordType.PdrMIDGroup,
				new MIDGroupResolver(cliUtils, context),
				new MIDGroupOptionsApplier(cliUtils, context));
	}

}
