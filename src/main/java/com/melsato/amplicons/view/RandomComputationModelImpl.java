/*
 * Simulates a long-running computation for the view: starting it creates a random batch of steps
 * whose progress grows at random rates, and listeners are told from time to time that the steps
 * changed. One thread advances _simSteps every 500 ms and drops finished steps. A second thread
 * copies _simSteps into the _steps/_keyToStep snapshot that the getters read, then notifies
 * listeners; it wakes early when start, stop or dispose notify _pollLock. Code that needs both
 * locks takes this first, then _simSteps.
 */
package com.melsato.amplicons.view;

import com.melsato.Closure;
import com.melsato.CollectionUtils;
import com.melsato.Predicate;
import com.melsato.Transformer;
import com.melsato.amplicons.view.computation.ComputationListener;
import com.melsato.amplicons.view.computation.ComputationModel;
import com.melsato.amplicons.view.computation.ComputationParametersModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RandomComputationModelImpl implements ComputationModel {

	/**
	 * Mutable step record. The snapshot lists hold the same objects as _simSteps, so progress read
	 * through the getters keeps moving between polls, while the set of steps changes only on each
	 * poll.
	 */
	private static final class DummyStep {
		public String key;
		public String description;
		public double progress;
		public double rate;
	}

	private static Log LOG = LogFactory.getLog(RandomComputationModelImpl.class);

	private final CollectionUtils _collectionUtils;
	private final Collection<ComputationListener> _listeners;
	private final List<DummyStep> _steps;
	private final Map<String, DummyStep> _keyToStep;
	private final Object _pollLock;
	/**
	 * Live steps advanced by the simulation thread; every access synchronizes on this list itself.
	 */
	private final List<DummyStep> _simSteps;
	private volatile boolean _disposed;

	/**
	 * Both background threads start here and loop until dispose is called.
	 */
	public RandomComputationModelImpl(final CollectionUtils collectionUtils) {
		this._collectionUtils = collectionUtils;

		this._listeners = new LinkedList<ComputationListener>();
		this._steps = new ArrayList<DummyStep>();
		this._keyToStep = new HashMap<String, DummyStep>();
		this._pollLock = new Object();
		this._simSteps = new ArrayList<DummyStep>();

		// All fields are assigned before either thread starts, because both loops read them at
		// once.
		startSimulation();
		startPolling();
	}

	private Predicate<DummyStep> getIsRunningPredicate() {
		final Predicate<DummyStep> predicate = new Predicate<DummyStep>() {
			@Override
			public boolean evaluate(final DummyStep step) {
				// A step counts as running up to and including progress 1.0, and is dropped on the
				// first tick that takes it past.
				return step.progress <= 1.0;
			}
		};
		return predicate;
	}

	private void updateSimulatedSteps() {
		final Closure<DummyStep> closure = new Closure<DummyStep>() {
			@Override
			public void execute(final DummyStep step) {
				step.progress += step.rate;
			}
		};
		final Predicate<DummyStep> isRunning = getIsRunningPredicate();
		synchronized (_simSteps) {
			// Advance every step by its rate, then keep only those still running. With rate 0.03 a
			// step reads 0.99 after 33 ticks and 1.02 after 34, so it leaves on the 34th tick,
			// about 17 s in.
			_collectionUtils.forAllDo(_simSteps, closure);
			final List<DummyStep> newSteps = new ArrayList<DummyStep>();
			_collectionUtils.select(_simSteps, isRunning, newSteps);
			_simSteps.clear();
			_simSteps.addAll(newSteps);
		}
	}

	private void startSimulation() {
		final Runnable runner = new Runnable() {
			@Override
			public void run() {
				while (!_disposed) {
					updateSimulatedSteps();
					try {
						Thread.sleep(500);
					}
					catch (final InterruptedException interruptedException) {
					}
				}
			}
		};
		final Thread thread = new Thread(runner);
		thread.start();
	}

	private List<DummyStep> getRandomSteps() {
		final Random random = new Random(System.currentTimeMillis());
		// Between 0 and 79 steps; with 0 the computation counts as finished as soon as it starts.
		final int numSteps = random.nextInt(80);
		final List<DummyStep> steps = new ArrayList<DummyStep>(numSteps);
		for (int i = 0; i < numSteps; ++i) {
			final DummyStep step = new DummyStep();
			step.key = String.valueOf(i);
			step.description = "Step " + i;
			step.progress = 0.0;
			// The rate per 500 ms tick lies in [0.003, 0.033), so a step runs for roughly 15 s to
			// 170 s.
			step.rate = (random.nextDouble() + 0.1) * 0.03;
			steps.add(step);
		}
		return steps;
	}

	private void fireStateChanged() {
		final Closure<ComputationListener> closure = new Closure<ComputationListener>() {
			@Override
			public void execute(final ComputationListener listener) {
				listener.stepsChanged();
			}
		};
		final List<ComputationListener> listeners;
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners, or call the synchronized getters, without touching the list being
		// iterated.
		synchronized (this) {
			listeners = new ArrayList<ComputationListener>(_listeners);
		}
		_collectionUtils.forAllDo(listeners, closure);
	}

	private void updateSteps() {
		final Closure<DummyStep> closure = new Closure<DummyStep>() {
			@Override
			public void execute(final DummyStep step) {
				_keyToStep.put(step.key, step);
			}
		};
		// Takes this before _simSteps, the same order as startComputation and stopComputation, and
		// fires listeners only after both locks are released.
		synchronized (this) {
			synchronized (_simSteps) {
				_steps.clear();
				_steps.addAll(_simSteps);

				_keyToStep.clear();
				_collectionUtils.forAllDo(_simSteps, closure);
			}
		}
		fireStateChanged();
	}

	private void pollSleep() {
		final long sleepTime;
		// Polls once a second while any step is running and every 5 s otherwise; start, stop and
		// dispose cut the wait short by notifying _pollLock.
		if (isComputationRunning()) {
			sleepTime = 1000;
		}
		else {
			sleepTime = 5000;
		}
		synchronized (_pollLock) {
			try {
				_pollLock.wait(sleepTime);
			}
			catch (final InterruptedException interruptedException) {
				LOG.warn("Unexpected interruption", interruptedException);
			}
		}
	}

	private void startPolling() {
		final Runnable runner = new Runnable() {
			@Override
			public void run() {
				while (!_disposed) {
					updateSteps();
					pollSleep();
				}
			}
		};
		final Thread thread = new Thread(runner);
		thread.start();
	}

	@Override
	public synchronized int getNumSteps() {
		return _steps.size();
	}

	@Override
	public synchronized List<String> getKeys() {
		final List<String> keys = new ArrayList<String>(_steps.size());
		final Transformer<DummyStep, String> transformer = new Transformer<DummyStep, String>() {
			@Override
			public String transform(final DummyStep task) {
				return task.key;
			}
		};
		_collectionUtils.collect(_steps, transformer, keys);
		return keys;
	}

	@Override
	public synchronized String getKey(final int i) {
		return _steps.get(i).key;
	}

	@Override
	public synchronized String getDescription(final String key) {
		return _keyToStep.get(key).description;
	}

	@Override
	public synchronized String getProgressDescription(final String key) {
		final DummyStep step = _keyToStep.get(key);
		// The key must be in the current snapshot, or the dereference throws NullPointerException.
		// The percentage is truncated, so 0.537 gives "53". A step dropped from _simSteps keeps
		// its last value while it stays in the snapshot, so 1.02 shows as "102" until the next
		// poll.
		final int progressInt = (int) (step.progress * 100);
		return String.valueOf(progressInt);
	}

	@Override
	public boolean isComputationRunning() {
		final Predicate<DummyStep> isRunning = getIsRunningPredicate();
		final boolean exists;
		synchronized (_simSteps) {
			exists = _collectionUtils.exists(_simSteps, isRunning);
		}
		return exists;
	}

	@Override
	public Collection<String> getWarnings() {
		return Collections.emptyList();
	}

	@Override
	public synchronized void startComputation(final ComputationParametersModel params) {
		// Throws while any step is still running. Otherwise it replaces the steps and wakes the
		// poller, so listeners see the new batch without waiting out a 5 s sleep.
		if (isComputationRunning()) {
			throw new RuntimeException("Computation already started");
		}
		else {
			final List<DummyStep> newSteps = getRandomSteps();
			synchronized (_simSteps) {
				_simSteps.clear();
				_simSteps.addAll(newSteps);
			}
			synchronized (_pollLock) {
				_pollLock.notify();
			}
		}
	}

	@Override
	public synchronized void stopComputation() {
		// Throws when nothing is running; clearing _simSteps ends the computation, and the next
		// poll empties the snapshot.
		if (isComputationRunning()) {
			synchronized (_simSteps) {
				_simSteps.clear();
			}
			synchronized (_pollLock) {
				_pollLock.notify();
			}
		}
		else {
			throw new RuntimeException("No computation is running");
		}
	}

	@Override
	public void dispose() {
		// Both loops exit at their next check of _disposed. The notify wakes the poller at once,
		// while the simulation thread first finishes its current 500 ms sleep.
		_disposed = true;
		synchronized (_pollLock) {
			_pollLock.notify();
		}
	}

	@Override
	public synchronized void addListener(final ComputationListener listener) {
		_listeners.add(listener);
	}

	@Override
	public synchronized void removeListener(final ComputationListener listener) {
		_listeners.remove(listener);
	}

	@Override
	public String getStateDescription(final String key) {
		return null;
	}

}
