// Stand-in for the Z9 platform's class: what one destination (e.g. a lock) holds, stored as SyncStateElements.
package z9.drivers.sync;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

import z9.om.dev.DevPlatform;
import z9.om.sync.SyncDestinationType;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;
import z9.util.UnobfuscatedLoggerFactory;

public class SyncStateTracker {
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(SyncStateTracker.class, "z9.drivers.sync",
            "SyncStateTracker");

    private final SyncDestinationType destType;
    private final String destId;
    private final Integer accountUnid;
    private final DevPlatform devPlatform;
    private final String logPrefix;

    public SyncStateTracker(SyncDestinationType destType, String destId, Integer accountUnid, DevPlatform devPlatform,
            String logPrefix) {
        this.destType = destType;
        this.destId = destId;
        this.accountUnid = accountUnid;
        this.devPlatform = devPlatform;
        this.logPrefix = logPrefix;
    }

    public void open(Session session) {
        Long count = (Long) elementCriteria(session).setProjection(Projections.rowCount()).uniqueResult();
        logger.info(logPrefix + "SyncStateTracker: " + destType + ":" + destId + " (" + devPlatform + ", account "
                + accountUnid + ") holds " + count + " elements");
    }

    @SuppressWarnings("unchecked")
    public List<SyncStateElement> getSyncStateElements_AllForType(Session session, SyncObjType objType) {
        return elementCriteria(session).add(Restrictions.eq("objType", objType)).addOrder(Order.asc("unid")).list();
    }

    /** applies the specs in the session's transaction */
    public void execute(Session session, List<SyncUpdateSpec> specs) {
        for (SyncUpdateSpec spec : specs) {
            SyncStateElement e = (SyncStateElement) elementCriteria(session)
                    .add(Restrictions.eq("objType", spec.objType))
                    .add(Restrictions.eq("objUnid", spec.objUnid))
                    .uniqueResult();
            if (spec.delete) {
                if (e != null) {
                    session.delete(e);
                }
                continue;
            }
            if (e == null) {
                e = new SyncStateElement();
                e.setDestType(destType);
                e.setDestId(destId);
                e.setObjType(spec.objType);
                e.setObjUnid(spec.objUnid);
            }
            e.setObjTag(spec.objTag);
            e.setObjVersion(spec.objVersion);
            e.setRemoteTag(spec.remoteTag);
            e.setRemoteExtra(spec.remoteExtra);
            session.saveOrUpdate(e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(logPrefix + "SyncStateTracker: " + destType + ":" + destId + ": executed " + specs);
        }
    }

    private Criteria elementCriteria(Session session) {
        return session.createCriteria(SyncStateElement.class)
                .add(Restrictions.eq("destType", destType))
                .add(Restrictions.eq("destId", destId));
    }
}
