/*
 * Defines the "rename midGroup" command by giving the generic rename-record handler the context
 * and a MID-group resolver built from the same utilities.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RenameRecordHandler;
import com.melsato.amplicons.project.MIDGroup;

public final class RenameMIDGroup extends RenameRecordHandler<MIDGroup> {

	public RenameMIDGroup(final CliUtils cliUtils, final Context context) {
		super(context, "rename midGroup", new MIDGroupResolver(cliUtils, context));
	}
}
