package com.melsato.amplicons.project;

import com.melsato.observer.AdditionEvent;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.EventHub;
import com.melsato.observer.ModelListener;
import com.melsato.observer.MoveEvent;
import com.melsato.observer.RemovalEvent;
import com.melsato.observer.ResetEvent;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The {@link Validator} listens to the model and validates it when it is
 * stable.
 */
public class Validator {

	private static final Log log = LogFactory.getLog(ProjectDataRecord.class);
	/**
	 * Quiet period in milliseconds. Validation runs 5 seconds after the last model event.
	 */
	private static final long DELAY = 5000L;

	Timer scheduler;
	ValidatorTask validatorTask;

	public Validator(EventHub eventHub) {
		eventHub.addListener(new ValidatorModelListener());
		// Timer creates a non-daemon background thread that keeps running for the life of this
		// validator.
		scheduler = new Timer();
		validatorTask = new ValidatorTask();
	}

	/**
	 * Each event cancels the pending run and schedules a fresh one, so a burst of events produces
	 * a single validation 5 seconds after the last one.
	 */
	private void revalidate() {
		scheduler.purge();
		validatorTask.cancel();
		// A cancelled TimerTask cannot be rescheduled, so a new task is required each time.
		validatorTask = new ValidatorTask();
		scheduler.schedule(validatorTask, DELAY);
	}

	private void validate() {
		log.info("Validating...");
	}

	/**
	 * Describes a single run of this validator.
	 */
	private class ValidatorTask extends TimerTask {
		@Override
		public void run() {
			validate();
		}
	}

	/**
	 * Describes the listener for the model. This listener listens for a stable
	 * state of the model, and upon a stable state it validates.
	 * 
	 */
	private class ValidatorModelListener implements ModelListener {

		@Override
		public void receiveAddition(AdditionEvent additionEvent) {
			revalidate();
		}

		@Override
		public void receiveMoving(MoveEvent moveEvent) {
			revalidate();
		}

		@Override
		public void receiveRemoval(RemovalEvent removalEvent) {
			revalidate();
		}

		@Override
		public void receiveChange(ChangeEvent changeEvent) {
			revalidate();
		}

		@Override
		public void receiveReset(ResetEvent resetEvent) {
			revalidate();
		}

		/**
		 * Batching boundaries are ignored; each event inside a batch still restarts the delay.
		 */
		@Override
		public void batchingStarted() {
		}

		@Override
		public void batchingStopped() {
		}

	}

}
