package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.cli.CliMessageHandler;

import java.io.Writer;

/**
 * A {@link CliFeedback} for use from a GUI; it discards all messages and output.
 * 
 */
public final class GuiCliFeedback implements CliFeedback {

	@Override
	public Writer getOutWriter() {
		// A new discarding writer is returned on each call.
		return new DummyWriter();
	}

	@Override
	public void info(String message) {
	}

	@Override
	public void notify(String message) {
	}

	@Override
	public void warn(String message) {
	}

	/**
	 * Input descriptions are irrelevant when nothing is shown, so the same instance is shared.
	 */
	@Override
	public CliFeedback withInputDescription(InputDescription inputDescription) {
		return this;
	}

	@Override
	public CliFeedback withInputDescription(InputDescription inputDescription,
			CliMessageHandler messageHandler) {
		return this;
	}
}
