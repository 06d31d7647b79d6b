/*
 * Defines the "remove readGroup" command by giving the generic remove-record handler the context
 * and a read-data-group resolver built from the same utilities and context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RemoveRecordHandler;
import com.melsato.amplicons.project.ReadDataGroup;

public final class RemoveReadDataGroup extends RemoveRecordHandler<ReadDataGroup> {

	public RemoveReadDataGroup(final CliUtils cliUtils, final Context context) {
		super(context, "remove readGroup", new ReadDataGroupResolver(cliUtils, context));
	}
}
