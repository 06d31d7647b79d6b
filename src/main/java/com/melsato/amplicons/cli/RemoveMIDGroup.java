/*
 * Defines the "remove midGroup" command by giving the generic remove-record handler the context
 * and a MID-group resolver built from the same utilities.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RemoveRecordHandler;
import com.melsato.amplicons.project.MIDGroup;

public final class RemoveMIDGroup extends RemoveRecordHandler<MIDGroup> {

	public RemoveMIDGroup(final CliUtils cliUtils, final Context context) {
		super(context, "remove midGroup", new MIDGroupResolver(cliUtils, context));
	}
}
