/*
 * Defines the "rename sample" command by giving the generic rename-record handler the context and
 * a sample resolver built from the same utilities.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RenameRecordHandler;
import com.melsato.amplicons.project.Sample;

public final class RenameSample extends RenameRecordHandler<Sample> {

	public RenameSample(final CliUtils cliUtils, final Context context) {
		super(context, "rename sample", new SampleResolver(cliUtils, context));
	}
}
