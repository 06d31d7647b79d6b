package com.melsato.analysis.gui.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Asks the JVM to reclaim memory after large views are dropped, and logs memory use.
 */
public final class MemCleaner {
    private static final Log LOG = LogFactory.getLog(MemCleaner.class);
    private static final long MB = 1024L * 1024L;

    /**
     * Volatile, so a change made on one thread is seen by the next cleanup() on another.
     */
    private static volatile boolean disableCleanup = false;

    private MemCleaner() {
    }

    /**
     * When disabled, {@link #cleanup()} does nothing and collection is left to the JVM.
     */
    public static void setDisableCleanup(boolean disable) {
        disableCleanup = disable;
    }

    /**
     * Runs garbage collection and pending finalization, unless cleanup is disabled.
     */
    @SuppressWarnings("deprecation")
    public static void cleanup() {
        if (disableCleanup) {
            return;
        }
        // Both calls are only requests, and the JVM may ignore them.
        System.gc();
        System.runFinalization();
        if (LOG.isDebugEnabled()) {
            report();
        }
    }

    /**
     * Logs used, total and maximum heap in megabytes.
     */
    public static void report() {
        Runtime rt = Runtime.getRuntime();
        long total = rt.totalMemory();
        // Used memory is allocated minus free. For example, 512 MB allocated with 200 MB free
        // gives 312 MB used.
        long used = total - rt.freeMemory();
        LOG.info("Memory used " + (used / MB) + " MB of " + (total / MB) + " MB allocated, "
                + (rt.maxMemory() / MB) + " MB maximum");
    }
}
