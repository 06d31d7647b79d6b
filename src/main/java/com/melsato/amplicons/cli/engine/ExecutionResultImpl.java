/*
 * Holds the end-of-stream flag and messages; the list is stored as passed, not copied, so later
 * changes to it show through getMessages.
 */
package com.melsato.amplicons.cli.engine;

import java.util.List;

public final class ExecutionResultImpl implements ExecutionResult {
	private final boolean _eos;
	private final List<CliMessage> _messages;
	
	public ExecutionResultImpl(boolean eos,
			List<CliMessage> messages) {
		_eos = eos;
		_messages = messages;
	}

	@Override
	public List<CliMessage> getMessages() {
		return _messages;
	}

	@Override
	public boolean isEos() {
		return _eos;
	}
}
