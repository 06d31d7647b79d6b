/*
 * Handles the set outputFileOverwritePolicy command by converting the value to an overwrite-policy
 * constant and storing it in the context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractSetHandler;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliConstants;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;

public class SetOutputFileOverwritePolicy extends AbstractSetHandler {
	public SetOutputFileOverwritePolicy(Context context) {
		super(context, "set outputFileOverwritePolicy");
	}
	@Override
	protected final void setValue(CliFeedback feedback, String value) {
		// Conversion ignores case and goes through the string bundle; a null result means no
		// constant matched, and the error then lists the accepted values while the context keeps
		// its previous policy.
		CliConstants.ENUM_OUTPUT_FILE_OVERWRITE_POLICY enumObj = ArgValidators.toEnumWhileIgnoreCaseAndUseStringBundle(CliConstants.ENUM_OUTPUT_FILE_OVERWRITE_POLICY.class, value);
		if (null == enumObj) {
			String enumDesc = ArgValidators.getEnumTypeShouldBeClause(CliConstants.ENUM_OUTPUT_FILE_OVERWRITE_POLICY.class);
			throw new CommandException("The only acceptable values are " + enumDesc);
		}
		_context.setOutputFileOverwritePolicy(enumObj);
	}
}
