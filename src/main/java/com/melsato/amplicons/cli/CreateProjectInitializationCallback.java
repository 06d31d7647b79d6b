/*
 * Supplies feedback and input descriptions for the project-initialization script that
 * CreateProject runs, so that messages from each script line are reported nested under the "create
 * project" command.
 */
package com.melsato.amplicons.cli;

import com.melsato.AccountingReader;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.InputDescription;
import com.melsato.amplicons.cli.engine.InputDescriptionImpl;

/**
 * <p>
 * An {@link AbstractProjectInitializationCallback} whose input descriptions nest the
 * position in each {@link AccountingReader reader} under the creating command's description.
 * </p>
 * 
 */
class CreateProjectInitializationCallback extends AbstractProjectInitializationCallback {
	
	/**
	 * The creating command's feedback, reused for every initialization message.
	 */
	private final CliFeedback _feedback;

	public CreateProjectInitializationCallback(
			CliUtils cliUtils,
			InputDescription inputDescription, 
			CliMessageHandler messageHandler,
			CliFeedback feedback) {
		super(cliUtils, inputDescription, messageHandler);
		_feedback = feedback;
	}

	@Override
	public CliFeedback getFeedback(InputDescription inputDescription) {
		// Each call derives a feedback for the given description from the command's feedback,
		// passing the inherited _delegate along with it.
		return _feedback.withInputDescription(inputDescription, _delegate);
	}

	@Override
	public final InputDescription getInputDescription(Context context,
			AccountingReader reader) {
		InputDescription childInputDescription = new InputDescriptionImpl(reader.getName(), reader.getLine());
		return new InputDescriptionImpl(_inputDescription, childInputDescription);
	}

}
