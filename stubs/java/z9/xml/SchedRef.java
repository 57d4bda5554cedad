// Stand-in for the Z9 platform's class: a printable reference to a Sched.
package z9.xml;

import z9.om.sched.Sched;

public class SchedRef extends ObjRef {
    public SchedRef(Sched o) {
        super("Sched", o.getUnid(), o.getName());
    }
}
