/*
 * Defines the "rename readdata" command by giving the generic rename-record handler the context
 * and a read-data resolver built from the same utilities.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RenameRecordHandler;
import com.melsato.amplicons.project.ReadData;

public final class RenameReadData extends RenameRecordHandler<ReadData> {

	public RenameReadData(final CliUtils cliUtils, final Context context) {
		super(context, "rename readdata", new ReadDataResolver(cliUtils, context));
	}
}
