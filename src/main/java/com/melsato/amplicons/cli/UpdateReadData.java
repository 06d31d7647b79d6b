/*
 * Binds the "update readData" command name to the generic UpdateRecordHandler for ReadData
 * records, with a resolver and an options applier built on the same CliUtils and Context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.UpdateRecordHandler;
import com.melsato.amplicons.project.ReadData;

public final class UpdateReadData extends UpdateRecordHandler<ReadData> {

	public UpdateReadData(CliUtils cliUtils, Context context) {
		super(context, "update readData",
				new ReadDataResolver(cliUtils, context),
				new ReadDataOptionsApplier(cliUtils, context));
	}

}
