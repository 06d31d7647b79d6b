/*
 * Sends command feedback two ways: warnings and info become CliMessage objects tagged with the
 * current InputDescription and go to the message handler, while notify writes raw text straight to
 * the output writer. The withInputDescription methods return new instances that share the same
 * writers, so a caller can change the reported input position, and optionally the message handler,
 * without altering this instance.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.cli.CliMessageHandler;

import java.io.PrintWriter;
import java.io.Writer;

public final class DefaultCliFeedback implements CliFeedback {
	private final CliUtils cliUtils;
	private final PrintWriter outWriter;
	private final PrintWriter errWriter;
	private final CliMessageHandler messageHandler;
	private final InputDescription inputDescription;
	
	public DefaultCliFeedback(CliUtils cliUtils, PrintWriter outWriter, PrintWriter errWriter, CliMessageHandler messageHandler, InputDescription inputDescription) {
		this.cliUtils = cliUtils;
		this.outWriter = outWriter;
		this.errWriter = errWriter;
		this.messageHandler = messageHandler;
		this.inputDescription = inputDescription;
	}
	
	@Override
	public void warn(String message) {
		CliMessage cliMessage = new CliMessageImpl(CliMessageClass.WARNING, inputDescription, message, null);
		messageHandler.show(cliMessage);
	}

	@Override
	public void info(String message) {
		CliMessage cliMessage = new CliMessageImpl(CliMessageClass.INFO, inputDescription, message, null);
		messageHandler.show(cliMessage);
	}

	@Override
	public void notify(String message) {
		// Flushing after each print makes the text appear at once instead of waiting in the
		// writer's buffer.
		outWriter.print(message);
		outWriter.flush();
	}

	@Override
	public Writer getOutWriter() {
		return this.outWriter;
	}

	@Override
	public CliFeedback withInputDescription(InputDescription inputDescription) {
		return new DefaultCliFeedback(this.cliUtils, this.outWriter, this.errWriter, this.messageHandler, inputDescription);
	}

	/**
	 * The copy uses the given messageHandler in place of this instance's handler.
	 */
	@Override
	public CliFeedback withInputDescription(
			InputDescription inputDescription, CliMessageHandler messageHandler) {
		return new DefaultCliFeedback(this.cliUtils, this.outWriter, this.errWriter, messageHandler, inputDescription);
	}
}
