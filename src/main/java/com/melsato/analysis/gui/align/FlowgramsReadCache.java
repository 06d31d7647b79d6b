package com.melsato.analysis.gui.align;

import com.melsato.analysis.SffWellFlowgram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <ul>
 * <li>A hashtable of SffWellFlowgram objects.</li>
 * <li>Immediate get() and release().</li>
 * <li>Selectively fills in readSpecs in background threads</li>
 * <li>Interruptable</li>
 * <li>Automatically caches current read in list +/- N.</li>
 * </ul>
 */
public class FlowgramsReadCache {

	private static final Log log = LogFactory.getLog(FlowgramsReadCache.class);

    // Cache, or responsive cache if interrupted.
    private Hashtable<ReadSpecifier, SffWellFlowgram> cache;

    // flags checked by the loading threads to stop early
    private volatile boolean cancelFlag = false;
    private volatile boolean interruptFlag = false;

    // counts calls to release(), so loads scheduled before a release do not run after it
    private volatile int releaseCount = 0;

    // Where to load flowgrams from
    private final SffWellFlowgramLoader flowgramLoader;

    // Preload like this many reads on either side of the current one
    private int cacheBracket;

    // For cancelling
    private Set<Thread> loadingThreads = Collections.synchronizedSet(new HashSet<Thread>());
    private static int MAX_LOADING_DIE_WAIT_TIME = 5000;

    // For naming loader threads
    private static int nextSerialNumber = 0;

	private static int loaderSerialNumber() {
		return nextSerialNumber++;
	}

	/**
	 * Create the cache.
	 *
	 * @param cacheBracket number of reads to cache on either side of the current one
	 * @param flowgramLoader source of the flowgrams
	 */
	public FlowgramsReadCache(int cacheBracket, SffWellFlowgramLoader flowgramLoader) {
		this.flowgramLoader = flowgramLoader;
		// Example: a bracket of 20 sizes the table for 41 entries, the current read plus 20 on
		// each side.
		int cacheSize = 1 + (2*cacheBracket);
		this.cacheBracket = cacheBracket;
		cache = new Hashtable<ReadSpecifier, SffWellFlowgram>(cacheSize);
	}

	public FlowgramsReadCache(SffWellFlowgramLoader flowgramLoader) {
		this(20, flowgramLoader);
	}

    private void startLoadingThread(final Runnable loader) {
    	// Earlier loaders are stopped first, so at most one preload is working toward the current
    	// cursor.
    	cancelLoadingThreads();
        // clear out dead threads
        synchronized (loadingThreads) {
	        Iterator<Thread> threadIterator = loadingThreads.iterator();
	        while (threadIterator.hasNext()) {
	            Thread t = threadIterator.next();
	            if (t.getState() == Thread.State.TERMINATED) {
	                threadIterator.remove();
	            }
	        }
        }

        // RESET flags for next time, immediately after loadingThreads set is cleaned up
        cancelFlag = false;
        interruptFlag = false;

        // run thread at low priority
        Thread thread = new Thread(loader, "FlowgramLoader-" + loaderSerialNumber());
        thread.setPriority(Thread.MIN_PRIORITY);
        loadingThreads.add(thread);
        thread.start();
    }

    private void cancelLoadingThreads() {
    	// set the flags the loading threads check, and interrupt all of them
        cancelFlag = true;
        interruptFlag = true;
        synchronized (loadingThreads) {
            Iterator<Thread> threadIterator = loadingThreads.iterator();
            while (threadIterator.hasNext()) {
                Thread t = threadIterator.next();
                t.interrupt();
            }
        }
    }

    /**
     * Each live thread gets up to 5000 ms to finish; the set is then emptied whether or not they
     * stopped.
     */
    private void waitForLoadingThreads() {
        synchronized (loadingThreads) {
            // wait a limited time for each live thread, then forget all of them
	        Iterator<Thread> threadIterator = loadingThreads.iterator();
	        while (threadIterator.hasNext()) {
	            Thread t = threadIterator.next();
	            if (t.isAlive()) {
	                try {
	                    t.join(MAX_LOADING_DIE_WAIT_TIME);
	                } catch (InterruptedException e) {
	                    log.info("Got exception " + e + " joining on thread " + t.getName());
	                }
	            }
	        }
	        loadingThreads.clear();
        }
    }

	/**
	 * Returns a clone of the flowgram at curIndex, loading it synchronously if needed,
	 * and schedules background loading of the reads around it.
	 * @param readSpecs
	 * @param curIndex
	 * @return the cloned flowgram, or null if none could be loaded
	 */
	public final SffWellFlowgram get(List<ReadSpecifier> readSpecs, final int curIndex) {
		// Setting this makes any running preload stop at its next read, so the synchronous load
		// below is not competing with it.
		interruptFlag = true;

		// return or make one, do it synchronously.
        ReadSpecifier firstSpec = readSpecs.get(curIndex);
        SffWellFlowgram answer = cache.get(firstSpec);
        if (answer == null) {
        	loadOne(firstSpec);
        	answer = cache.get(firstSpec);
        }
        if (answer != null) {
            // Callers get a clone, so the cached flowgram is not changed by them and can be
            // released independently.
            answer = (SffWellFlowgram)answer.clone();
        }

		ensureLoaded(readSpecs, curIndex);
		return answer;
	}

	/**
	 * @param readSpec to associate with this flowgram
	 * @param flowgram to cache
	 */
	private void add(ReadSpecifier readSpec, SffWellFlowgram flowgram) {
		SffWellFlowgram wasFlowgram = cache.get(readSpec);
		if (wasFlowgram != null) {
			cache.remove(readSpec);
		}
		cache.put(readSpec, flowgram);
	}

	/**
	 * Builds the list of read specs that should be cached around the cursor.
	 *
	 * @param readSpecs list of read specs, could be list of one for non-array viewing
	 * @param curIndex cursor position to lead off with
	 * @return the read specs to cache, starting with the one at the cursor
	 */
	private List<ReadSpecifier> makeAddList(final List<ReadSpecifier> readSpecs, final int curIndex) {
		int tot = readSpecs.size();
		int numToCache = 1 + (2*cacheBracket);
		// When the window covers the whole list, every spec is cached and no wrapping is needed.
		if (numToCache >= tot) {
			// just cache all of them
			return new ArrayList<ReadSpecifier>(readSpecs);
		}

		List<ReadSpecifier> toLoad = new ArrayList<ReadSpecifier>();
		Set<ReadSpecifier> uniqueToLoad = new HashSet<ReadSpecifier>();

		ReadSpecifier currSpec = readSpecs.get(curIndex);
		uniqueToLoad.add(currSpec);
		toLoad.add(currSpec);

		// starting at cursor, add specs in both directions, wrapping around the list
		for (int i=1; i<=cacheBracket; i++) {
			int thisIndex;
			// forward half bracket
			thisIndex = (curIndex + i + tot) % tot;
			currSpec = readSpecs.get(thisIndex);
			// The set skips repeated specs, so each spec is loaded once even if the list holds
			// duplicates.
			if (!uniqueToLoad.contains(currSpec)) {
				toLoad.add(readSpecs.get(thisIndex));
				uniqueToLoad.add(currSpec);
			}
			// ...and reverse half bracket
			thisIndex = (curIndex - i + tot) % tot;
			currSpec = readSpecs.get(thisIndex);
			if (!uniqueToLoad.contains(currSpec)) {
				toLoad.add(readSpecs.get(thisIndex));
				uniqueToLoad.add(currSpec);
			}
		}
		return toLoad;
	}


	/**
	 * Drops cached flowgrams that are no longer needed and starts a background
	 * thread to load the missing ones around the cursor.
	 *
	 * @param readSpecs
	 * @param curIndex
	 */
	private void ensureLoaded(final List<ReadSpecifier> readSpecs, final int curIndex) {

		interruptFlag = true;
		List<ReadSpecifier> toLoad = makeAddList(readSpecs, curIndex);
		final int releaseCountAtStart = releaseCount;
        Set<ReadSpecifier> toLoadSet = new HashSet<ReadSpecifier>(toLoad);
        // The keys are copied into an array so entries can be removed while they are being walked.
        ReadSpecifier[] keyarray = cache.keySet().toArray(new ReadSpecifier[0]);
        for (int i=0; i<keyarray.length; i++) {
            ReadSpecifier key = keyarray[i];
        	if (!toLoadSet.contains(key)) {
                cache.remove(key);
            } else {
                // Specs already in the cache are taken off the load list, so only the missing ones
                // are fetched.
                toLoad.remove(key);
            }
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                final Runnable runner = new Runnable() {
                    public void run()
                    {
                        if (cancelFlag || releaseCount != releaseCountAtStart) {
                            return;
                        }
                        // This clears the interrupt that get and ensureLoaded set before
                        // scheduling this run; a later call sets it again and stops the loop.
                        interruptFlag = false;

                       for (ReadSpecifier readSpec : toLoad) {
	                        // stop if asked to, or if this thread was interrupted
	                       Thread currentThread = Thread.currentThread();
                       	   if (currentThread.isInterrupted() || interruptFlag || cancelFlag
                       	           || releaseCount != releaseCountAtStart) {
                                break;
                            }
                            loadOne(readSpec);
                        }
                    }
                };
                // hand the actual loading task to a background thread
                startLoadingThread(runner);
            }
        });
    }


	private void loadOne(ReadSpecifier readSpec) {
		SffWellFlowgram flowgram = flowgramLoader.load(readSpec);
		if (flowgram != null) {
			add(readSpec, flowgram);
		}
	}

    /**
     * Loaders are stopped and joined before the flowgrams are released, so no thread adds to the
     * cache after it is cleared.
     */
    public final void release() {
    	releaseCount++;
    	cancelLoadingThreads();
    	waitForLoadingThreads();
        for (SffWellFlowgram swf : cache.values()) {
        	swf.release();
        }
        cache.clear();
    }
    
    public static interface SffWellFlowgramLoader {
    	SffWellFlowgram load(ReadSpecifier readSpec);
    }
}
