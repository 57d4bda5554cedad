// Stand-in for the Z9 platform's class: checks that a schedule fits what door hardware supports.
package z9.drivers;

import z9.om.sched.Sched;
import z9.om.sched.SchedElement;

public class SchedHardwareSupport {
    /** a basic weekly schedule: each element has a start and a stop time of day */
    public static void requireBasicWeeklySched(Sched sched) throws UnconvertableDomainObjectException {
        for (SchedElement e : sched.getElements()) {
            if (e.getStart() == null || e.getStop() == null) {
                throw new UnconvertableDomainObjectException("Not a basic weekly schedule (element without start or stop): "
                        + sched);
            }
        }
    }
}
