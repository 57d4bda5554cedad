package z9.drivers.allegion.engage;

import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.allegion.engage.json.EdgeDeviceAudit;
import z9.obfuscation.Obfuscate;
import z9.om.dev.DevMod;
import z9.om.dev.types.Door;
import z9.om.policy.Policy;
import z9.om.policy.PolicyTemplateType;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.webserver.HttpStatusCodeException;

/**
 * Shared static helpers of the ENGAGE drivers.
 */
@Obfuscate
public class AllegionEngageDriver
{
    /**
     * Whether the site key is logged when a device's credentials do not verify (debugging only).
     */
    public static final boolean LOG_SITE_KEY = false;

    /**
     * @return " content=..." with the response content of <tt>e</tt>, or "" when it has none
     */
    public static String formatResponseContent(HttpStatusCodeException e)
    {
        return (e.getContent() == null) ? "" : " content=" + e.getContent();
    }

    /**
     * @return true if <tt>devMod</tt> is the ENGAGE door or one of its models
     */
    public static boolean isAllegionEngageDoorDevMod(DevMod devMod)
    {
        for (DevMod d = devMod; d != null; d = d.getParentDevMod()) {
            if (d == DevMod.DOOR_ALLEGION_ENGAGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if both audits have a time and they are at most a second apart,
     *         e.g. a credential audit and the SUCCESS that follows it
     */
    public static boolean closeInTime(EdgeDeviceAudit a, EdgeDeviceAudit b, DateTimeZone dateTimeZone)
    {
        final DateTime dt1 = (a.time == null) ? null : a.time.getTime(dateTimeZone);
        final DateTime dt2 = (b.time == null) ? null : b.time.getTime(dateTimeZone);
        if (dt1 == null || dt2 == null) {
            return false;
        }
        return Math.abs(dt2.getMillis() - dt1.getMillis()) <= 1000;
    }

    /**
     * Arms a software update of the door: the door's own SOFTWARE_UPDATE_ASAP policy (made and added to the door's
     * policies if it has none) names <tt>softwareUpdate</tt>, so that the update is pushed to the lock when its
     * gateway can next be reached. Flushed in the holder's session, not committed.
     */
    public static void upsertSoftwareUpdateAsapPolicy(SessionHolder sessionHolder, Door door, SoftwareUpdate softwareUpdate)
    {
        final Session session = sessionHolder.getOrOpenSession();
        Policy policy = null;
        for (Policy p : door.getPolicies()) {
            if ((p.getTemplateType() == PolicyTemplateType.SOFTWARE_UPDATE_ASAP) && (p.getOwnerDev() != null)
                    && p.getOwnerDev().getUnid().equals(door.getUnid())) {
                policy = p;
                break;
            }
        }
        DbFacade.beginTransactionIfNotActive(session);
        if (policy == null) {
            policy = new Policy();
            policy.setName("Software update");
            policy.setOwnerDev(door);
            policy.setTemplateType(PolicyTemplateType.SOFTWARE_UPDATE_ASAP);
            door.getPolicies().add(policy);
        }
        policy.setSoftwareUpdate(softwareUpdate);
        session.saveOrUpdate(policy);
        session.saveOrUpdate(door);
        session.flush();
    }
}
