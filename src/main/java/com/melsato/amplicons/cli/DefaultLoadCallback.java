/*
 * Gives project loading a non-interactive policy: read-only and lock warnings are thrown out of
 * the callback as CommandException, and trySteal declines every attempt, so control held elsewhere
 * is never taken.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.project.LoadCallback;

public final class DefaultLoadCallback implements LoadCallback {

	@Override
	public void warnReadOnly() {
		throw new CommandException(
			"You will not be able to save changes to this project"
		);
	}

	@Override
	public void warnLockNotTaken() {
		throw new CommandException("Unable to get project control");
	}

	@Override
	public boolean trySteal(int tryNum) {
		return false;
	}
}
