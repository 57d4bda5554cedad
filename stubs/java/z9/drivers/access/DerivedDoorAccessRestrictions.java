// Stand-in for the Z9 platform's class: the restrictions on a credential's access to a door, derived from its privileges.
package z9.drivers.access;

import z9.om.sched.SchedRestriction;

public class DerivedDoorAccessRestrictions {
    public SchedRestriction schedRestriction;
}
