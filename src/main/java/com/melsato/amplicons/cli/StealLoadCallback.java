/*
 * Answers project-load events for the CLI: the read-only and lock-not-taken notices abort the
 * command with a CommandException, and trySteal decides from the count of failures so far whether
 * another attempt to take project control should be made.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.project.LoadCallback;

/**
 * warnings or feedback callbacks from when the project loads
 */
public class StealLoadCallback implements LoadCallback {
	private final CliFeedback _feedback;
	protected final CliFeedback getFeedBack() { return _feedback; }
	public StealLoadCallback(CliFeedback feedback) {
		_feedback = feedback;
	}
	
	@Override
	public final void warnReadOnly() {
		throw new CommandException("You will not be able to save changes to this project");
	}
	@Override
	public final void warnLockNotTaken() {
		throw new CommandException("Unable to get project control");
	}
	@Override
	public final boolean trySteal(int failuresThusFar) {
		int maxFailures = 5;
		// Failure counts 0 and 1 warn and retry at once, counts 2 to 4 pause 500 ms before
		// retrying, and from 5 on it gives up by returning false.
		if (failuresThusFar < maxFailures) {
			int pauseMS = 500;
			if (failuresThusFar > 1) {
				try {
					Thread.sleep(pauseMS);
				} catch (InterruptedException ignore) {}
			}
			else {
				String message = "Preempting project control";
				_feedback.warn(message);
			}
			return true;
		}
		else {
			return false;
		}
	}
}
