package z9.drivers.allegion.engage;

import java.util.ArrayList;
import java.util.List;

import z9.obfuscation.Obfuscate;

/**
 * Applies several sliding-window limits at once. The wait needed is the longest one any window
 * requires.
 */
@Obfuscate
public class MultiRateLimitTracker {
    /**
     * Extra margin in milliseconds, added only when some wait is already needed.
     */
    static final int EXTRA_DELAY = 4000;

    private List<RateLimitTracker> trackers = new ArrayList<RateLimitTracker>();

    /**
     * Limits are 5 calls per 30 s, 2 per 1 s and 4 per 5 s.
     */
    public MultiRateLimitTracker() {
        trackers.add(new RateLimitTracker(5, 30000, "5/30sec: "));
        trackers.add(new RateLimitTracker(2, 1000, "2/sec: "));
        trackers.add(new RateLimitTracker(4, 5000, "4/5sec: "));
    }


    /**
     *
     * @param now System.currentTimeMillis()
     */
    public synchronized void add(long now) {
        // The synchronized methods serialize access to the trackers, which do no locking of their
        // own.
        for (RateLimitTracker tracker : trackers) {
            tracker.add(now);
        }
    }

    /**
     *
     * @param now System.currentTimeMillis()
     * @return the largest delay needed by any tracker, plus EXTRA_DELAY; 0 if none is needed
     */
    public synchronized long delayNeeded(long now) {
        // For example, if 2/sec needs 300 ms and 5/30sec needs 12000 ms, the result is 12000 +
        // 4000 = 16000.
        long result = 0;
        for (RateLimitTracker tracker : trackers) {
            long resultThisTracker = tracker.delayNeeded(now);
            if (resultThisTracker > result) {
                result = resultThisTracker;
            }
        }
        // add an extra delay whenever any delay is needed
        if (result==0) {
            return 0;
        }
        return result + EXTRA_DELAY;
    }

}
