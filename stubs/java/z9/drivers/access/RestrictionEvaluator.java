// Stand-in for the Z9 platform's class: evaluates restrictions (holiday types; device types, models and devices).
package z9.drivers.access;

import java.util.Collection;

import z9.db.DbFacade;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevModRestriction;
import z9.om.dev.DevOrEvtDevRef;
import z9.om.dev.DevType;
import z9.om.dev.DevTypeRestriction;
import z9.om.dev.GeneralDevRestriction;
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

    public static boolean passDevTypeRestriction(DevTypeRestriction restriction, DevType devType) {
        return restriction.getDevTypes().contains(devType);
    }

    public static boolean passDevModRestriction(DevModRestriction restriction, DevMod devMod) {
        return restriction.getDevMods().contains(devMod);
    }

    /** true if there is no restriction or it names the device */
    public static boolean passGeneralDevRestriction(GeneralDevRestriction restriction, DevOrEvtDevRef dev) {
        return restriction == null || DbFacade.containsByUnid(restriction.getDevs(), dev);
    }

    /** the one device the restriction names, or null if it names none or several */
    public static Dev getSingleSpecificDev(GeneralDevRestriction restriction) {
        return restriction != null && restriction.getDevs().size() == 1 ? restriction.getDevs().iterator().next() : null;
    }
}
