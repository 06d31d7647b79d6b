package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliMessage;
import com.melsato.amplicons.cli.engine.CliMessageClass;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.InputDescription;
import com.melsato.amplicons.cli.engine.PropagatedCommandException;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A {@link CliMessageHandler} that accumulates {@link CliMessage messages} instead of
 * acting on them. The {@link #handleTerminatingMessages(Context, List, CliMessage) handleTerminatingMessages}
 * method throws a {@link PropagatedCommandException} carrying them, unless the context
 * continues on errors.
 * </p>
 *
 */
public final class DeferredCliMessageHandler extends AbstractCliMessageHandler {

	/**
	 * Messages build up across calls and are never cleared. getAccumulated returns this live list.
	 */
	private final List<CliMessage> 
	  messages = new ArrayList<CliMessage>();

	public DeferredCliMessageHandler(CliUtils cliUtils, InputDescription inputDescription, String errorText) {
		super(cliUtils, inputDescription, errorText);
	}

	@Override
	public List<CliMessage> getAccumulated() {
		return messages;
	}

	@Override
	public void handleMessages(List<CliMessage> messages) {
		this.messages.addAll(messages);
	}

	@Override
	public boolean handleTerminatingMessages(Context context,
			List<CliMessage> messages, CliMessage last) {
		this.messages.addAll(messages);
		// When continuing on errors, the last message is stored in its ignored form and the
		// handler returns true instead of throwing.
		if (context.getContinueOnErrors()) {
			this.messages.add(cliUtils.ignoreError(last));
			return true;
		}
		CliMessageClass messageClass = last.getMessageClass();
		// A propagated error is not added again to the accumulated messages.
		if (!messageClass.equals(CliMessageClass.PROPAGATED_ERROR)) {
			this.messages.add(last);
		}
		// The exception carries the whole accumulated list, including messages from earlier calls.
		throw new PropagatedCommandException(
				errorText, 
				inputDescription,
				this.messages);
	}

	@Override
	public CliMessageHandler newHandler(
			InputDescription inputDescription, String errorText) {
		// Each new handler gets its own empty list and does not share messages with this one.
		return new DeferredCliMessageHandler(cliUtils, inputDescription, errorText);
	}

	@Override
	public void show(CliMessage message) {
		messages.add(message);
	}

}
