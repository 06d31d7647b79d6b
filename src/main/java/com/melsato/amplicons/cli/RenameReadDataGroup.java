/*
 * Defines the "rename readGroup" command by giving the generic rename-record handler the context
 * and a read-data-group resolver built from the same utilities and context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RenameRecordHandler;
import com.melsato.amplicons.project.ReadDataGroup;

public final class RenameReadDataGroup extends RenameRecordHandler<ReadDataGroup> {

	public RenameReadDataGroup(final CliUtils cliUtils, final Context context) {
		super(context, "rename readGroup", new ReadDataGroupResolver(cliUtils, context));
	}
}
