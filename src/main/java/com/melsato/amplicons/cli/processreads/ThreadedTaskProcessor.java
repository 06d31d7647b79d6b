/*
 * Runs every item of a task list through a caller-supplied TaskProcessor on a pool of worker
 * threads, and blocks until all workers end. Workers pull items one at a time from a shared index
 * under the object's lock, so each item is handed out once, in list order. Any task failure is
 * recorded, and the processor may ask for an early stop, which workers see between tasks. When the
 * latch shows that every worker has counted down, execute rethrows the first recorded failure.
 */
package com.melsato.amplicons.cli.processreads;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadedTaskProcessor<T> {

	private static final Log log = LogFactory.getLog(ThreadedTaskProcessor.class);

	private final int numberOfThreads;
	private final List<T> taskList;
	private final TaskProcessor<T> processor;
	private final CountDownLatch allFinish;
	/**
	 * Written only through the synchronized recordThrowable.
	 */
	private Throwable firstThrowable = null;
	private Throwable lastThrowable = null;
	private int taskIndex = 0;
	private volatile boolean isStopped = false;

	private static class UniqueNameGenerator {
		private static Map<String, Long> nameMap = new HashMap<String, Long>();
		/**
		 * Keeps a per-basis counter in a static map that all instances share, so calls with
		 * "TaskProcessor" give "TaskProcessor-1", then "TaskProcessor-2", across every processor
		 * in the JVM.
		 */
		public static synchronized String getUniqueName(String basis) {
			Long currentLongVal = nameMap.get(basis);
			long nextVal = currentLongVal == null ? 1 : currentLongVal+1;
			nameMap.put(basis, nextVal);
			return basis+"-"+nextVal;
		}
	}
	
	public interface TaskProcessor<T> {
		public void execute(T task) throws Throwable;
		
		/**
		 * Called after execute throws; returning true makes the worker call stop, so no worker
		 * starts another task.
		 */
		public boolean shouldTerminateCollection(Throwable throwable);
	}	
	public ThreadedTaskProcessor(int numberOfThreads, final List<T> taskList, final TaskProcessor<T> processor) {
		int numberOfProcessors = Runtime.getRuntime().availableProcessors();
		// Zero means use one thread per available processor
		if (numberOfThreads == 0) {
			numberOfThreads = numberOfProcessors;
		}
		// We don't want to go crazy with threads, so limit the number to 2*cores available
		int actualNumberOfThreads = Math.min(Math.min(numberOfProcessors * 2, numberOfThreads), taskList.size());
		if (numberOfThreads > actualNumberOfThreads) {
			log.debug("Requested number of threads reduced from "+numberOfThreads+" to "+actualNumberOfThreads);
		}
		this.numberOfThreads = actualNumberOfThreads;
		this.taskList = taskList;
		this.allFinish = new CountDownLatch(this.numberOfThreads);
		this.processor = processor;
		this.taskIndex = 0;
	}
	
	/**
	 * Reports the latch count, so it equals the thread count before execute and falls as workers
	 * finish.
	 */
	public final int getNumThreads() { return (int) allFinish.getCount(); }
	
	public final boolean isStopped() { return isStopped; }
	
	private void setStopped(boolean stop) { isStopped = stop; }
	
	// Tries to tell all the running threads to stop so this can be used for an early abort
	public final void stop() { 
		setStopped(true);
	}
	
	
	public final void execute() throws Throwable {
		
		// Prepare for a normal run
		recordThrowable(null);
		setStopped(false);

		for (int i=0; i<numberOfThreads; i++) {
			Thread thread = createProcessThread();
			thread.start();
		}
		// OK, now wait for them all to finish...
		try {
			// Each worker counts down after its last recordThrowable, so the await also makes
			// those writes visible here.
			allFinish.await();
		} catch (InterruptedException e) {
			log.debug("Got an exception while doing await() ", e);
		}
		
		// Return any final error by rethrowing it
		if (firstThrowable != null) {
			throw firstThrowable;
		}
	}
	
	/**
	 * Synchronized so that concurrent workers never receive the same item; returns null once the
	 * list is used up, which ends a worker's loop.
	 */
	public final synchronized T getNextTask() {
		T nextTask = null;
		if (taskIndex < taskList.size()) {
			nextTask = taskList.get(taskIndex);
			taskIndex++;
		}
		return nextTask;
	}
	
	public final synchronized void recordThrowable(Throwable t) {
		if (firstThrowable == null) firstThrowable = t;
		lastThrowable = t;
	}
	
	public final Throwable getFirstThrowable() { return firstThrowable; }
	public final Throwable getLastThrowable() { return lastThrowable; }
	
	public final Thread createProcessThread() {
		
		final String threadName = UniqueNameGenerator.getUniqueName("TaskProcessor");
		final ThreadedTaskProcessor<T> thisProcessor = this;
		
		return new Thread(threadName) {
			
			public void run() {
				try {
					// The stop flag is checked only between tasks, so a running task finishes, and
					// an item fetched just after stop is dropped unprocessed.
					for (T nextTask = getNextTask(); nextTask != null && !isStopped; nextTask = getNextTask()) {
						try {
							processor.execute(nextTask);							
						} catch (Throwable t) {
							recordThrowable(t);
							if (processor.shouldTerminateCollection(t)) {
								thisProcessor.stop();
							}
						}
					}
				} catch (Throwable t) {
					// These should generally not occur
					recordThrowable(t);
				} finally {
					// This sits in finally so the latch reaches zero even when a worker dies;
					// without it execute would wait forever.
					allFinish.countDown();
				}
			}
		};
	}

}
