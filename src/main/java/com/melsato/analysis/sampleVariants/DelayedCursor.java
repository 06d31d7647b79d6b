/*
 * Shows a wait cursor on a component only if an operation lasts longer than a delay, 300 ms by
 * default. start() schedules checkTimer on a background Timer thread. If stop() has not cancelled
 * the timer by then, checkTimer saves the component's cursor and sets the wait cursor, and stop()
 * puts the saved cursor back. All three methods synchronize on the instance, so the timer thread
 * and callers see the same timer and saved cursor.
 */
package com.melsato.analysis.sampleVariants;

import java.awt.Component;
import java.awt.Cursor;
import java.util.Timer;
import java.util.TimerTask;

public class DelayedCursor {
	private static final long DEFAULT_DELAY_MILLISECONDS = 300L;

	private final Component component;
	private final long delayMilliseconds;

	private Timer timer;
	private Cursor originalCursor;

	public DelayedCursor(final Component component) {
		this(component, DEFAULT_DELAY_MILLISECONDS);
	}

	public DelayedCursor(final Component component, final long delayMilliseconds) {
		this.component = component;
		// Checked only when assertions are enabled.
		assert delayMilliseconds > 0;
		this.delayMilliseconds = delayMilliseconds;
	}

	/**
	 * Restarting cancels any pending timer, restores and then forgets the saved cursor, so the
	 * wait cursor appears only after a full delay from this call.
	 */
	public synchronized final void start() {
		if (timer != null) {
			timer.cancel();
		}
		if (originalCursor != null) {
			component.setCursor(originalCursor);
		}
		originalCursor = null;
		timer = new Timer(this.getClass().getName());
		timer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						checkTimer();
					}
				}, delayMilliseconds);
	}

	public synchronized final void stop() {
		if (timer == null) { return; }

		timer.cancel();
		if (originalCursor != null) {
			component.setCursor(originalCursor);
		}

	}



	private synchronized void checkTimer() {
		if (originalCursor != null) {
			return;
		}
		timer.cancel();
		originalCursor = component.getCursor();
		component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
}
