/*
 * Defines the "remove reference" command by giving the generic remove-record handler the context
 * and a reference resolver built from the same utilities and context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.RemoveRecordHandler;
import com.melsato.amplicons.project.ReferenceSequence;

public final class RemoveReference extends RemoveRecordHandler<ReferenceSequence> {

	public RemoveReference(final CliUtils cliUtils, final Context context) {
		super(context, "remove reference", new ReferenceResolver(cliUtils, context));
	}
}
