/*
 * Watches the first heap memory pool that supports usage thresholds. It passes JMX
 * threshold-exceeded notifications to registered listeners along with that pool's used and max
 * bytes. The threshold is set for the whole process through a static method, while each instance
 * registers its own JMX listener and keeps its own listener list. On request it also logs the
 * usage of every memory pool.
 */
package com.melsato.amplicons;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemoryWarningSystem {

    static final Log log = LogFactory.getLog(MemoryWarningSystem.class);

    private static DecimalFormat dfmt = new DecimalFormat();

    public interface Listener {
        public void memoryUsageLow(long usedMemory, long maxMemory);
    }


    private final Collection<Listener> listeners =
            new ArrayList<Listener>();


    public MemoryWarningSystem() {
        MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
        NotificationEmitter emitter = (NotificationEmitter) mbean;
        emitter.addNotificationListener(
                new NotificationListener() {
                    // Other notification types are ignored, and used and max are read fresh from
                    // the pool rather than taken from the notification.
                    public void handleNotification(Notification n, Object hb) {
                        if (n.getType().equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
                            long maxMemory = tenuredGenPool.getUsage().getMax();
                            long usedMemory = tenuredGenPool.getUsage().getUsed();
                            for (Listener listener : listeners) {
                                listener.memoryUsageLow(usedMemory, maxMemory);
                            }
                        }
                    }
                },
                null, null
        );
    }

    public final boolean addListener(Listener listener) {
        return listeners.add(listener);
    }

    public final boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }

    /**
     * If no such pool exists, findTenuredGenPool throws AssertionError, class initialization
     * fails, and the whole class becomes unusable.
     */
    private static final MemoryPoolMXBean tenuredGenPool = findTenuredGenPool();

    public static void setPercentageUsageThreshold(double percentage) {
        // Accepts values in (0, 1]; for example, a max of 1,000,000,000 bytes at 0.6 gives a
        // threshold of 600,000,000 bytes, truncated to a long.
        if (percentage <= 0.0 || percentage > 1.0) {
            throw new IllegalArgumentException("Percentage not in range");
        }
        long maxMemory = tenuredGenPool.getUsage().getMax();
        long warningThreshold = (long) (maxMemory * percentage);
        tenuredGenPool.setUsageThreshold(warningThreshold);
    }


    public static void reportMemoryUsage() {
        reportMemoryUsage(false);
    }

    /**
     * Walks every pool, not just the watched one; when severe is true it logs at error level,
     * otherwise at debug, so the no-argument form stays quiet unless debug is on.
     */
    public static void reportMemoryUsage(boolean severe) {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            String message =
                    "Pool " + pool.getName() + " used " +
                            dfmt.format(pool.getUsage().getUsed()) + " of " +
                            dfmt.format(pool.getUsage().getMax());
            if (severe) {
                log.error(message);
            } else {
                log.debug(message);
            }
        }
    }

    private static MemoryPoolMXBean findTenuredGenPool() {
        for (MemoryPoolMXBean pool :
                ManagementFactory.getMemoryPoolMXBeans()) {
            // first heap pool that supports usage thresholds
            if (pool.getType() == MemoryType.HEAP &&
                    pool.isUsageThresholdSupported()) {
                return pool;
            }
        }
        throw new AssertionError("Could not find tenured space");
    }

}
