/*
 * Defines "create reference" as a CreateRecordHandler for PdrReferenceSequence records.
 * ReferenceResolver and ReferenceOptionsApplier, both built from the handler's CliUtils and
 * Context, supply the reference-specific steps.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.CreateRecordHandler;
import com.melsato.amplicons.project.ProjectDataRecordType;
import com.melsato.amplicons.project.ReferenceSequence;

public final class CreateReference extends CreateRecordHandler<ReferenceSequence> {

	public CreateReference(CliUtils cliUtils, Context context) {
		super(context, "create reference", ProjectDataRecordType.PdrReferenceSequence,
				new ReferenceResolver(cliUtils, context),
				new ReferenceOptionsApplier(cliUtils, context));
	}

}
