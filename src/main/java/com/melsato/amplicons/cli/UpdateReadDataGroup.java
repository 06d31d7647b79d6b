/*
 * Binds the "update readGroup" command name to the generic UpdateRecordHandler for ReadDataGroup
 * records, supplying a ReadDataGroupResolver and a ReadDataGroupOptionsApplier that share one
 * CliUtils and Context instance.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.UpdateRecordHandler;
import com.melsato.amplicons.project.ReadDataGroup;

public final class UpdateReadDataGroup extends UpdateRecordHandler<ReadDataGroup> {

	public UpdateReadDataGroup(CliUtils cliUtils, Context context) {
		super(context, "update readGroup",
				new ReadDataGroupResolver(cliUtils, context),
				new ReadDataGroupOptionsApplier(cliUtils, context));
	}

}
