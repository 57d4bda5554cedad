// Stand-in for the Z9 platform's class: log message parts: the account prefix, references, events, elapsed times, policy assertions, door modes, database changes.
package z9.util;

import java.util.List;

import z9.db.DbChange;
import z9.om.AccountLinked;
import z9.om.cred.Cred;
import z9.om.dev.Dev;
import z9.om.dev.types.DoorMode;
import z9.om.evt.Evt;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.sched.Sched;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.xml.CredRef;
import z9.xml.DevRef;
import z9.xml.SchedRef;
import z9.xml.SoftwareUpdateRef;

public class Logging {
    /** "[account N] " for an object of an account, else "" */
    public static String logPrefix(AccountLinked o) {
        return o == null || o.getAccount() == null ? "" : "[account " + o.getAccount().getUnid() + "] ";
    }

    /** a log prefix for something known only by a code (e.g. a device's serial number): "[code] " */
    public static String analysisCode(String code) {
        return "[" + code + "] ";
    }

    public static String doorModeToString(DoorMode doorMode) {
        return doorMode == null ? "null" : String.valueOf(doorMode.getDoorModeType());
    }

    public static String devAspectStatePolicyAssertionToString(DevAspectStatePolicyAssertion a) {
        return "DevAspectStatePolicyAssertion[devExpression=" + (a.getDevExpression() == null ? null
                : a.getDevExpression().getType() + " " + a.getDevExpression().getGeneralDevRestriction())
                + ", doorMode=" + (a.isDoorModeReset() ? "[Reset]" : Boolean.TRUE.equals(a.getDoorModeFromSchedLevel())
                ? "[SchedLevel]" : doorModeToString(a.getDoorMode())) + "]";
    }

    public static String dbChangesToString(List<DbChange> changes) {
        return String.valueOf(changes);
    }

    public static String toRefString(Object o) {
        if (o instanceof Dev) {
            return new DevRef((Dev) o).toString();
        } else if (o instanceof Sched) {
            return new SchedRef((Sched) o).toString();
        } else if (o instanceof Cred) {
            return new CredRef((Cred) o).toString();
        } else if (o instanceof SoftwareUpdate) {
            return new SoftwareUpdateRef((SoftwareUpdate) o).toString();
        }
        return String.valueOf(o);
    }

    public static String evtToString(Evt evt) {
        return String.valueOf(evt);
    }

    /** the time since {@code startMillis}, e.g. "1.234s" */
    public static String formatElapsedTime(long startMillis) {
        return String.format("%.3fs", (System.currentTimeMillis() - startMillis) / 1000.0);
    }
}
