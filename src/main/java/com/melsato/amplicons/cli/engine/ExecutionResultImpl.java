package com.melsato.amplicons.cli.engine;

import java.util.List;

public final class ExecutionResultImpl implements ExecutionResult {
	private final boolean _eos;
	/**
	 * Despite the name, this holds every message class, not only errors.
	 */
	private final List<CliMessage> _exceptions;
	
	public ExecutionResultImpl(boolean eos,
			List<CliMessage> exceptions) {
		_eos = eos;
		_exceptions = exceptions;
	}

	@Override
	public List<CliMessage> getMessages() {
		return _exceptions;
	}

	@Override
	public boolean isEos() {
		return _eos;
	}
}
