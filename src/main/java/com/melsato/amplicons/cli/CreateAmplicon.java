/*
 * Registers the "create amplicon" command: CreateRecordHandler does the work for PdrAmplicon
 * records, and AmpliconResolver and AmpliconOptionsApplier supply the amplicon-specific steps.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.CreateRecordHandler;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.ProjectDataRecordType;

public final class CreateAmplicon extends CreateRecordHandler<Amplicon> {

	public CreateAmplicon(CliUtils cliUtils, Context context) {
		// The resolver and applier are built from the same cliUtils and context as the handler.
		super(context, "create amplicon", ProjectDataRecordType.PdrAmplicon,
				new AmpliconResolver(cliUtils, context), 
				new AmpliconOptionsApplier(cliUtils, context));
	}

}
