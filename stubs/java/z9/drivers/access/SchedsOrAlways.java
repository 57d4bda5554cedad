// Stand-in for the Z9 platform's class: when a credential has access to a door: always, on some schedules, or never.
package z9.drivers.access;

import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;

import z9.om.cred.Cred;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.dev.types.Door;

public class SchedsOrAlways {
    public boolean always;
    public final Set<Integer> schedUnids = new TreeSet<>();

    /** from the credential's privileges for the door: one without a schedule grants access always */
    public static SchedsOrAlways getAccessGrantedScheds(Cred cred, Door door, DateTime now) {
        SchedsOrAlways result = new SchedsOrAlways();
        for (DoorAccessPriv priv : cred.getDoorAccessPrivs()) {
            if (priv.getDoor().getUnid().equals(door.getUnid())) {
                if (priv.getSched() == null) {
                    result.always = true;
                } else {
                    result.schedUnids.add(priv.getSched().getUnid());
                }
            }
        }
        return result;
    }

    public boolean isNever() {
        return !always && schedUnids.isEmpty();
    }

    @Override
    public String toString() {
        return always ? "always" : "scheds" + schedUnids;
    }
}
