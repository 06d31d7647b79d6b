/*
 * Handles the set currDir command by resolving the given path against the context and making it
 * the working directory.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractSetHandler;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.Context;

import java.io.File;

public final class SetCwd extends AbstractSetHandler {
	protected SetCwd(Context context) {
		super(context, "set currDir");
	}
	
	@Override
	protected void setValue(CliFeedback feedback, String value) {
		File cwd = _cliUtils.resolvePath(_context, value);
		// A missing path or a path that is not a directory only draws a warning; the working
		// directory is still set, even to a plain file.
		if (cwd.exists()) {
			if (!cwd.isDirectory()) {
				String message = value + " is not a directory; this is an odd " +
						"choice for the current directory setting";
				feedback.warn(message);
			}
		}
		else {
			String message = value + " does not exist; this is an odd " +
					"choice for the current directory setting";
			feedback.warn(message);
		}
		_context.setWorkingDir(_cliUtils.resolvePath(_context, value));
	}
}
