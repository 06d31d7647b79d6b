/*
 * Debounces work on the given Timer. Each call schedules its runner after _delay and replaces
 * _lastTask, so with a 200 ms delay, calls at 0 and 100 ms run only the second runner, at about
 * 300 ms, on the timer thread.
 */
package com.melsato.amplicons.view;

import java.util.Timer;
import java.util.TimerTask;

public final class TemporalMergeExecutorImpl implements TemporalMergeExecutor {

	private final long _delay;

	private TimerTask _lastTask;
	private final Object _lastTaskLock;
	private final Timer _timer;

	public TemporalMergeExecutorImpl(final Timer timer, final long delay) {
		this._timer = timer;
		this._delay = delay;
		this._lastTaskLock = new Object();
	}

	@Override
	public void execute(final Runnable runner) {
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				synchronized (_lastTaskLock) {
					// Only the most recently scheduled task runs; earlier ones are skipped.
					if (this == _lastTask) {
						runner.run();
					}
				}
			}
		};
		synchronized (_lastTaskLock) {
			_lastTask = task;
		}
		_timer.schedule(task, _delay);
	}
}
