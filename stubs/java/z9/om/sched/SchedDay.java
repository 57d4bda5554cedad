// Stand-in for the Z9 platform's class: the days of the week a schedule element covers.
package z9.om.sched;

public enum SchedDay {
    MON, TUES, WED, THUR, FRI, SAT, SUN
}
