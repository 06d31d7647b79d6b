/*
 * Handles the set onErrors command, turning "continue" or "stop" into the context's
 * continue-on-errors flag.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractSetHandler;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;

public final class SetOnErrors extends AbstractSetHandler {
	protected SetOnErrors(Context context) {
		super(context, "set onErrors");
	}
	@Override
	protected void setValue(CliFeedback feedback, String value) {
		// Matching ignores case, so "STOP" sets false; any other value fails and leaves the flag
		// as it was.
		if (value.equalsIgnoreCase("continue")) {
			_context.setContinueOnErrors(true);
		}
		else if (value.equalsIgnoreCase("stop")) {
			_context.setContinueOnErrors(false);
		}
		else {
			throw new CommandException("The only acceptable values are 'continue' and 'stop'");
		}
	}
}
