// Stand-in for the Z9 platform's class: schedules every installation has (built fresh; callers may change them).
package z9.db.commondata;

import java.sql.Time;
import java.util.EnumSet;

import z9.om.sched.Sched;
import z9.om.sched.SchedDay;
import z9.om.sched.SchedElement;

public class CommonScheds {
    /** always: every day, 00:00:00 to 23:59:59 */
    public static Sched EXPLICIT_24_7() {
        Sched sched = new Sched();
        sched.setName("24x7");
        sched.addElement(new SchedElement(Time.valueOf("00:00:00"), Time.valueOf("23:59:59"), EnumSet.allOf(SchedDay.class)));
        return sched;
    }
}
