// Stand-in for the Z9 platform's class: the effective state of each door from the policy assertions in force on it (here: door modes, the latest active assertion wins).
package z9.drivers.policy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import z9.om.dev.types.Door;
import z9.om.dev.types.DoorMode;
import z9.om.policy.Policy;

public class EffectiveDevStateMgr {
    /** door unid -> policy unid -> the door mode it asserts, in the order asserted */
    private final Map<Integer, LinkedHashMap<Integer, DoorMode>> doorModes = new ConcurrentHashMap<>();

    /** records that the policy asserts {@code doorMode} on the door ({@code active}), or no longer does */
    public void assertDoorMode(Door door, Policy policy, DoorMode doorMode, boolean active) {
        LinkedHashMap<Integer, DoorMode> byPolicy = doorModes.computeIfAbsent(door.getUnid(), k -> new LinkedHashMap<>());
        synchronized (byPolicy) {
            byPolicy.remove(policy.getUnid());
            if (active) {
                byPolicy.put(policy.getUnid(), doorMode);
            }
        }
    }

    /** the door mode of the latest assertion in force on the door, or null when none is */
    public DoorMode effectiveDoorMode(Door door) {
        LinkedHashMap<Integer, DoorMode> byPolicy = doorModes.get(door.getUnid());
        if (byPolicy == null) {
            return null;
        }
        synchronized (byPolicy) {
            DoorMode result = null;
            for (DoorMode doorMode : byPolicy.values()) {
                result = doorMode;
            }
            return result;
        }
    }
}
