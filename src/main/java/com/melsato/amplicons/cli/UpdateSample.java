/*
 * Binds the "update sample" command name to the generic UpdateRecordHandler for Sample records,
 * with a SampleResolver and a SampleOptionsApplier that share the same CliUtils and Context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.UpdateRecordHandler;
import com.melsato.amplicons.project.Sample;

public final class UpdateSample extends UpdateRecordHandler<Sample> {

	public UpdateSample(CliUtils cliUtils, Context context) {
		super(context, "update sample",
				new SampleResolver(cliUtils, context),
				new SampleOptionsApplier(cliUtils, context));
	}

}
