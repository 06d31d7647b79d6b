/*
 * Binds the "update variant" command name to the generic UpdateRecordHandler, using
 * VariantResolver to find the record and VariantOptionsApplier to set its fields.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.UpdateRecordHandler;
import com.melsato.amplicons.project.Variant;

public final class UpdateVariant extends UpdateRecordHandler<Variant> {

	public UpdateVariant(CliUtils cliUtils, Context context) {
		super(context, "update variant",
				new VariantResolver(cliUtils, context),
				new VariantOptionsApplier(cliUtils, context));
	}

}
