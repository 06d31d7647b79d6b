package com.melsato.amplicons.cli.engine;

import com.melsato.Optional;

import java.util.List;

public interface HandlerResult {
	/**
	 * Returns the behavior if one exists
	 */
	public Optional<Behavior> getBehavior();
	/**
	 * Never null in HandlerResultImpl's no-argument and behavior constructors, which use an empty
	 * list.
	 */
	public List<CliMessage> getMessages();
}
