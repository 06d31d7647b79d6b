/*
 * Binds the "create variant" command to CreateRecordHandler for PdrVariant records, passing in a
 * VariantResolver and VariantOptionsApplier that share the handler's CliUtils and Context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.CreateRecordHandler;
import com.melsato.amplicons.project.ProjectDataRecordType;
import com.melsato.amplicons.project.Variant;

public final class CreateVariant extends CreateRecordHandler<Variant> {

	public CreateVariant(CliUtils cliUtils, Context context) {
		super(context, "create variant", ProjectDataRecordType.PdrVariant,
				new VariantResolver(cliUtils, context),
				new VariantOptionsApplier(cliUtils, context));
	}

}
