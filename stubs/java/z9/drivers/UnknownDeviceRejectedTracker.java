// Stand-in for the Z9 platform's class: limits "unknown device rejected" events to one per device per hour.
package z9.drivers;

import java.util.HashMap;
import java.util.Map;

public class UnknownDeviceRejectedTracker {
    static final long SAVE_INTERVAL_MILLIS = 60 * 60 * 1000;

    private final Map<String, Long> lastSavedByExternalId = new HashMap<>();

    /** true (and remembered) if no event was saved for this device within the interval */
    public synchronized boolean shouldSave(String externalId) {
        long now = System.currentTimeMillis();
        Long lastSaved = lastSavedByExternalId.get(externalId);
        if (lastSaved != null && now - lastSaved < SAVE_INTERVAL_MILLIS) {
            return false;
        }
        lastSavedByExternalId.put(externalId, now);
        return true;
    }
}
