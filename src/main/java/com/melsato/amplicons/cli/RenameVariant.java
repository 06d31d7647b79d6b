/*
 * Defines the "rename variant" command by giving the generic rename-record handler the context and
 * a variant resolver built from the same utilities.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RenameRecordHandler;
import com.melsato.amplicons.project.Variant;

public final class RenameVariant extends RenameRecordHandler<Variant> {

	public RenameVariant(final CliUtils cliUtils, final Context context) {
		super(context, "rename variant", new VariantResolver(cliUtils, context));
	}
}
