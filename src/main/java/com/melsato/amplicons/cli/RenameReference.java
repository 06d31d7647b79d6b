/*
 * Defines the "rename reference" command by giving the generic rename-record handler the context
 * and a reference resolver built from the same utilities and context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RenameRecordHandler;
import com.melsato.amplicons.project.ReferenceSequence;

public final class RenameReference extends RenameRecordHandler<ReferenceSequence> {

	public RenameReference(final CliUtils cliUtils, final Context context) {
		super(context, "rename reference", new ReferenceResolver(cliUtils, context));
	}
}
