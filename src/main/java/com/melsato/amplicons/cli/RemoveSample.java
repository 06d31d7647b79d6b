/*
 * Defines the "remove sample" command by giving the generic remove-record handler the context and
 * a sample resolver built from the same utilities.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RemoveRecordHandler;
import com.melsato.amplicons.project.Sample;

public final class RemoveSample extends RemoveRecordHandler<Sample> {

	public RemoveSample(final CliUtils cliUtils, final Context context) {
		super(context, "remove sample", new SampleResolver(cliUtils, context));
	}
}
