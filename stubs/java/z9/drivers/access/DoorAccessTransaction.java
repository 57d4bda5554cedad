// Stand-in for the Z9 platform's class: derives a credential's restrictions at a door.
package z9.drivers.access;

import z9.om.cred.Cred;
import z9.om.dev.types.Door;
import z9.om.sched.SchedRestriction;

public class DoorAccessTransaction {
    /**
     * Fills {@code result.schedRestriction} with the schedules the credential's privileges for the door allow (empty when
     * one allows access always).
     * @return false if the credential has no access to the door
     */
    public static boolean computeDerivedDoorAccessRestrictions(Cred cred, Door door, DerivedDoorAccessRestrictions result) {
        SchedsOrAlways schedsOrAlways = SchedsOrAlways.getAccessGrantedScheds(cred, door, null);
        if (schedsOrAlways.isNever()) {
            return false;
        }
        result.schedRestriction = new SchedRestriction();
        if (!schedsOrAlways.always) {
            result.schedRestriction.schedUnids.addAll(schedsOrAlways.schedUnids);
        }
        return true;
    }
}
