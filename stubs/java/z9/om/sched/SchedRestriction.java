// Stand-in for the Z9 platform's class: the schedules access is restricted to (none: no restriction).
package z9.om.sched;

import java.util.Set;
import java.util.TreeSet;

public class SchedRestriction {
    public final Set<Integer> schedUnids = new TreeSet<>();

    public boolean isEmpty() {
        return schedUnids.isEmpty();
    }

    @Override
    public String toString() {
        return "SchedRestriction" + schedUnids;
    }
}
