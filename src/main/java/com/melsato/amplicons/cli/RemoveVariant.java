/*
 * Defines the "remove variant" command by giving the generic remove-record handler the context and
 * a variant resolver built from the same utilities.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RemoveRecordHandler;
import com.melsato.amplicons.project.Variant;

public final class RemoveVariant extends RemoveRecordHandler<Variant> {

	public RemoveVariant(final CliUtils cliUtils, final Context context) {
		super(context, "remove variant", new VariantResolver(cliUtils, context));
	}
}
