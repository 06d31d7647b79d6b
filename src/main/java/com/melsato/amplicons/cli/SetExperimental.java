/*
 * Handles the set experimental command, passing the boolean the base handler supplies straight to
 * the context's experimental flag.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractBooleanSetHandler;
import com.melsato.amplicons.cli.engine.Context;

public final class SetExperimental extends AbstractBooleanSetHandler {
	protected SetExperimental(Context context) {
		super(context, "set experimental");
	}
	
	@Override
	protected void setValue(boolean value) {
		_context.setExperimental(value);
	}
}
