// Stand-in for the Z9 platform's class: evaluates restrictions (here: holiday types).
package z9.drivers.access;

import java.util.Collection;

import z9.om.sched.HolType;
import z9.om.sched.SchedElement;

public class RestrictionEvaluator {
    /** true if the element applies to one of the holiday types */
    public static boolean matchAnyHolType(SchedElement e, Collection<HolType> holTypes) {
        for (HolType elementHolType : e.getHolTypes()) {
            for (HolType holType : holTypes) {
                if (elementHolType.getUnid().equals(holType.getUnid())) {
                    return true;
                }
            }
        }
        return false;
    }
}
