/*
 * Records the times of the most recent calls and works out how long to wait so that at most
 * maxPerInterval calls fall inside any intervalMillis window. add keeps a sliding list of the
 * newest call times, and delayNeeded measures from the oldest kept time. The class has no locking
 * of its own, so callers must serialize access.
 */
package z9.drivers.allegion.engage;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

import z9.obfuscation.Obfuscate;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Tracks how long we need to wait to stay under maxPerInterval calls per intervalMillis.
 */
@Obfuscate
public class RateLimitTracker {
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(RateLimitTracker.class,
            "z9.drivers.allegion.engage",
            "RateLimitTracker");

    final int maxPerInterval;
    final int intervalMillis;
    final String logPrefix;

    public RateLimitTracker(int maxPerInterval, int intervalMillis, String logPrefix) {
        super();
        if (maxPerInterval < 2) {
            throw new IllegalArgumentException();
        }
        this.maxPerInterval = maxPerInterval;
        this.intervalMillis = intervalMillis;
        this.logPrefix = logPrefix;
    }

    /**
     * Call times in the order they were added, oldest first, never more than maxPerInterval
     * entries.
     */
    private List<Long> times = new ArrayList<Long>();

    /**
     *
     * @param now System.currentTimeMillis()
     */
    public void add(long now) {
        times.add(now);
        while (times.size()>maxPerInterval){
            times.remove(0);
        }
    }

    /**
     *
     * @param now System.currentTimeMillis()
     * @return milliseconds to wait before the next call, 0 if none
     */
    public long delayNeeded(long now) {
        // With fewer than maxPerInterval calls recorded, one more still fits in the window.
        if (times.size() < maxPerInterval) {
            return 0;
        }
        long first = times.get(0);
        long elapsed = now - first;
        if (elapsed < intervalMillis) {
            // For example, with maxPerInterval 2, intervalMillis 1000, times [100, 600] and now
            // 900, elapsed is 800, so the wait is 200.
            long result = intervalMillis - elapsed;
            if (logger.isDebugEnabled()) {
                logger.debug(logPrefix+"delayNeeded: elapsed="+elapsed+" intervalMillis="+intervalMillis+" result="+result);
            }
            return result;
        }
        return 0;
    }
}
