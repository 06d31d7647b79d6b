/*
 * Prints each CLI message through CliUtils as it arrives instead of storing it, so nothing is ever
 * accumulated. A terminating error is either shown and skipped when the context continues on
 * errors, or ends the command with a PropagatedCommandException.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliMessage;
import com.melsato.amplicons.cli.engine.CliMessageClass;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.InputDescription;
import com.melsato.amplicons.cli.engine.PropagatedCommandException;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

public final class ImmediateCliMessageHandler extends AbstractCliMessageHandler {
	
	private final PrintWriter errWriter;
	private final PrintWriter outWriter;
	
	public ImmediateCliMessageHandler(CliUtils cliUtils,
			PrintWriter outWriter, PrintWriter errWriter,
			InputDescription inputDescription, String errorText) {
		super(cliUtils, inputDescription, errorText);
		this.outWriter = outWriter;
		this.errWriter = errWriter;
	}
	
	public List<CliMessage> getAccumulated() {
		return Collections.emptyList();
	}

	// Messages are never accumulated in immediate mode
	public void handleMessages(List<CliMessage> messages) {
		// A nonempty list would mean a deferred handler was mixed in; this is checked only when
		// assertions are enabled.
		assert messages.isEmpty(): "Intermingled immediate and deferred modes";
	}
	
	public boolean handleTerminatingMessages(Context context,
			List<CliMessage> messages, CliMessage last) {
		assert messages.isEmpty(): "Intermingled immediate and deferred modes";
		if (context.getContinueOnErrors()) {
			cliUtils.showMessage(outWriter, errWriter, cliUtils.ignoreError(last));
			return true;
		}
		CliMessageClass messageClass = last.getMessageClass();
		// Any other message class is printed before the throw; a propagated error is not printed
		// by this handler.
		if (!messageClass.equals(CliMessageClass.PROPAGATED_ERROR)) {
			cliUtils.showMessage(outWriter, errWriter, last);			
		}
		PropagatedCommandException newE =
			new PropagatedCommandException(
					errorText, inputDescription, messages);
		throw newE;
	}
	
	public CliMessageHandler newHandler(InputDescription inputDescription,
			String errorText) {
		// The child shares this handler's writers and CliUtils; only the input description and
		// error text change.
		return new ImmediateCliMessageHandler(
				cliUtils, outWriter, errWriter, inputDescription, errorText);
	}

	public void show(CliMessage message) {
		cliUtils.showMessage(outWriter, errWriter, message);
	}

}
