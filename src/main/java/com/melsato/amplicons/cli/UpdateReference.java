/*
 * Binds the "update reference" command name to the generic UpdateRecordHandler for
 * ReferenceSequence records, supplying a ReferenceResolver and a ReferenceOptionsApplier built on
 * the same CliUtils and Context instance.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.UpdateRecordHandler;
import com.melsato.amplicons.project.ReferenceSequence;

public final class UpdateReference extends
		UpdateRecordHandler<ReferenceSequence> {

	public UpdateReference(CliUtils cliUtils, Context context) {
		super(context, "update reference",
				new ReferenceResolver(cliUtils, context),
				new ReferenceOptionsApplier(cliUtils, context));
	}

}
