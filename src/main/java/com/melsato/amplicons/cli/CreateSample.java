/*
 * Binds the "create sample" command to CreateRecordHandler for PdrSample records; SampleResolver
 * and SampleOptionsApplier, sharing its CliUtils and Context, supply the sample-specific
 * behaviour.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.CreateRecordHandler;
import com.melsato.amplicons.project.ProjectDataRecordType;
import com.melsato.amplicons.project.Sample;

public final class CreateSample extends CreateRecordHandler<Sample> {

	public CreateSample(CliUtils cliUtils, Context context) {
		super(context, "create sample", ProjectDataRecordType.PdrSample,
				new SampleResolver(cliUtils, context),
				new SampleOptionsApplier(cliUtils, context));
	}
}
