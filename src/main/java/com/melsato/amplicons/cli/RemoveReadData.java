/*
 * Defines the "remove readdata" command by giving the generic remove-record handler the context
 * and a read-data resolver built from the same utilities.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RemoveRecordHandler;
import com.melsato.amplicons.project.ReadData;

public final class RemoveReadData extends RemoveRecordHandler<ReadData> {

	public RemoveReadData(final CliUtils cliUtils, final Context context) {
		super(context, "remove readdata", new ReadDataResolver(cliUtils, context));
	}
}
