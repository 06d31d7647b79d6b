/*
 * Handles the set verbose command, passing the boolean the base handler supplies straight to the
 * context's verbose flag.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractBooleanSetHandler;
import com.melsato.amplicons.cli.engine.Context;

public final class SetVerbose extends AbstractBooleanSetHandler {
	protected SetVerbose(Context context) {
		super(context, "set verbose");
	}
	
	@Override
	protected void setValue(boolean value) {
		_context.setVerbose(value);
	}
}
