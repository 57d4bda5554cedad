// Stand-in for the Z9 platform's class: the drivers' database access: sessions, device states, events, queries and derived values.
package z9.db;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;

import z9.daemon.Z9DaemonGlobals;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.cred.CardPin;
import z9.om.cred.Cred;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevOrEvtDevRef;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.dev.types.NodeDev;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;
import z9.om.sched.Hol;
import z9.om.sched.HolCal;
import z9.om.sched.Sched;
import z9.om.sched.SchedElement;
import z9.om.sync.SyncDestinationType;
import z9.om.sync.SyncStateElement;
import z9.xml.DevRef;
import z9.util.NullSafe;

public class DbFacade {
    private final Logger logger;
    private final Z9DaemonGlobals daemonGlobals;

    public DbFacade(Logger logger, Z9DaemonGlobals daemonGlobals) {
        this.logger = logger;
        this.daemonGlobals = daemonGlobals;
    }

    public DbMgr getDbMgr() {
        return daemonGlobals.dbMgr;
    }

    public Session openSession() {
        return getDbMgr().openSession();
    }

    /** a session that neither reads from nor writes to a second-level cache */
    public Session openSessionNoCache() {
        Session session = openSession();
        session.setCacheMode(CacheMode.IGNORE);
        return session;
    }

    /** closes the session, rolling back what was not committed */
    public void closeSession(Session session) {
        if (transactionActive(session)) {
            session.getTransaction().rollback();
        }
        session.close();
    }

    public EncryptionKey loadEncryptionKey(Session session, EncryptionKeyRef encryptionKeyRef) {
        if (encryptionKeyRef == null || encryptionKeyRef.getEncryptionKeyUnid() == null) {
            return null;
        }
        return session.get(EncryptionKey.class, encryptionKeyRef.getEncryptionKeyUnid());
    }

    /** the device's stored state of the aspect (locked as {@code lockMode} unless null), or null when it has none */
    public DevAspectState getDevAspectState(Session session, Dev dev, DevAspect devAspect, LockMode lockMode) {
        Criteria c = session.createCriteria(DevAspectState.class)
                .add(Restrictions.eq("dev", dev))
                .add(Restrictions.eq("devAspect", devAspect));
        if (lockMode != null) {
            c.setLockMode(lockMode);
        }
        return (DevAspectState) c.uniqueResult();
    }

    public void changeDevAspectState(String logPrefix, Session session, Dev dev, DevAspectStateDelta... deltas) {
        DateTime now = new DateTime();
        changeDevAspectState(logPrefix, session, dev, now, now, false, deltas);
    }

    /**
     * Stores each delta's state of the device; a delta's event is stored when the state changes, or always when
     * {@code saveEvtEvenIfUnchanged}.
     */
    public void changeDevAspectState(String logPrefix, Session session, Dev dev, DateTime hwDateTime, DateTime dbDateTime,
            boolean saveEvtEvenIfUnchanged, DevAspectStateDelta... deltas) {
        beginTransactionIfNotActive(session);
        for (DevAspectStateDelta delta : deltas) {
            DevAspectState state = getDevAspectState(session, dev, delta.devAspect, null);
            if (state == null) {
                state = new DevAspectState(dev, delta.devAspect);
            }
            boolean changed = delta.applyTo(state);
            if (changed) {
                state.setChanged(dbDateTime.toDate());
                session.saveOrUpdate(state);
                logger.info(logPrefix + "changeDevAspectState: " + new DevRef(dev) + ": " + delta);
            }
            if (delta.evtBuilder != null && (changed || saveEvtEvenIfUnchanged)) {
                Evt evt = delta.evtBuilder.getEvt();
                if (evt.getEvtDevRef() == null) {
                    delta.evtBuilder.dev(dev);
                }
                if (evt.getHwTime() == null) {
                    evt.setHwTime(hwDateTime.toDate());
                    evt.setDbTime(dbDateTime.toDate());
                }
                saveEvt(logPrefix, session, delta.evtBuilder);
            }
        }
    }

    public void saveEvt(String logPrefix, Session session, EvtBuilder evtBuilder) {
        beginTransactionIfNotActive(session);
        Evt evt = evtBuilder.getEvt();
        if (evt.getDbTime() == null) {
            evt.setDbTime(new DateTime().toDate());
        }
        if (evt.getHwTime() == null) {
            evt.setHwTime(evt.getDbTime());
        }
        session.save(evt);
        logger.info(logPrefix + "saveEvt: " + evt);
    }

    /** stores the event in a session and transaction of its own */
    public void saveEvt(String logPrefix, EvtBuilder evtBuilder) {
        Session session = openSession();
        try {
            saveEvt(logPrefix, session, evtBuilder);
            flushAndCommit(session);
        } finally {
            closeSession(session);
        }
    }

    public static void beginTransactionIfNotActive(Session session) {
        if (!transactionActive(session)) {
            session.beginTransaction();
        }
    }

    public static boolean transactionActive(Session session) {
        return session.getTransaction().isActive();
    }

    /** flushes and commits the session's changes (in a transaction of their own if none is active) */
    public static void flushAndCommit(Session session) {
        beginTransactionIfNotActive(session);
        session.flush();
        session.getTransaction().commit();
    }

    public static NodeDev findNodeDevByNodeId(Session session, String nodeId) {
        return (NodeDev) session.createCriteria(NodeDev.class).add(Restrictions.eq("nodeId", nodeId)).uniqueResult();
    }

    public static Dev findDevByExternalId(Session session, String externalId, DevPlatform devPlatform, DevType devType) {
        return (Dev) session.createCriteria(Dev.class)
                .add(Restrictions.eq("externalId", externalId))
                .add(Restrictions.eq("devPlatform", devPlatform))
                .add(Restrictions.eq("devType", devType))
                .addOrder(Order.asc("unid"))
                .setMaxResults(1)
                .uniqueResult();
    }

    public static void devPlatformCriteria(Criteria criteria, DevPlatform devPlatform) {
        criteria.add(Restrictions.eq("devPlatform", devPlatform));
    }

    public static void devModCriteria(Criteria criteria, DevMod devMod) {
        criteria.add(Restrictions.eq("devMod", devMod));
    }

    /** restricts Cred criteria to the card number */
    public static void credNumCriteria(Criteria criteria, BigInteger credNum) {
        criteria.add(Restrictions.eq("cardPin.credNum", credNum));
    }

    /** the controller's time zone, else its site's, else its account's, else {@code defaultTimeZone} */
    public static String getTimeZone(Controller controller, String defaultTimeZone) {
        if (!NullSafe.isNullOrBlank(controller.getTimeZone())) {
            return controller.getTimeZone();
        }
        if (controller.getSite() != null && !NullSafe.isNullOrBlank(controller.getSite().getTimeZone())) {
            return controller.getSite().getTimeZone();
        }
        if (controller.getAccount() != null && !NullSafe.isNullOrBlank(controller.getAccount().getTimeZone())) {
            return controller.getAccount().getTimeZone();
        }
        return defaultTimeZone;
    }

    /** the devices of the type among {@code devs}, with the devices of the type below the others (physically) */
    public static Set<Dev> getDevOrMembers(Collection<Dev> devs, DevType devType) {
        Set<Dev> result = new LinkedHashSet<>();
        for (Dev dev : devs) {
            if (dev.getDevType() == devType) {
                result.add(dev);
            } else {
                result.addAll(getDevOrMembers(dev.getPhysicalChildren(), devType));
            }
        }
        return result;
    }

    /** a destination's sync state (here: its first stored element), or null when it holds none yet */
    public static SyncStateElement getSyncState(Session session, SyncDestinationType destType, String destId) {
        return (SyncStateElement) session.createCriteria(SyncStateElement.class)
                .add(Restrictions.eq("destType", destType))
                .add(Restrictions.eq("destId", destId))
                .addOrder(Order.asc("unid"))
                .setMaxResults(1)
                .uniqueResult();
    }

    /** true if the door's configuration says to ignore events of this code */
    public static boolean ignoreBasedOnConfig(EvtBuilder evtBuilder, Door door) {
        return door.getDoorConfig() != null && door.getDoorConfig().getIgnoredEvtCodes().contains(evtBuilder.getEvt().getEvtCode());
    }

    public static boolean accountsMatch(Cred cred, Account account) {
        Account credAccount = cred.getAccount();
        return credAccount == null || account == null ? credAccount == account
                : Objects.equals(credAccount.getUnid(), account.getUnid());
    }

    /** a stored event (other than {@code evt}) of the same code, device, time, credential and content, or null */
    public static Evt findDuplicateEvt(Session session, Evt evt) {
        Criteria c = session.createCriteria(Evt.class);
        eqOrNull(c, "evtCode", evt.getEvtCode());
        eqOrNull(c, "evtSubCode", evt.getEvtSubCode());
        eqOrNull(c, "hwTime", evt.getHwTime());
        eqOrNull(c, "evtDevRef.devUnid", evt.getEvtDevRef() == null ? null : evt.getEvtDevRef().getUnid());
        eqOrNull(c, "evtCredRef.credUnid", evt.getEvtCredRef() == null ? null : evt.getEvtCredRef().getUnid());
        eqOrNull(c, "externalEvtCodeId", evt.getExternalEvtCodeId());
        eqOrNull(c, "data", evt.getData());
        if (evt.getUnid() != null) {
            c.add(Restrictions.ne("unid", evt.getUnid()));
        }
        return (Evt) c.addOrder(Order.asc("unid")).setMaxResults(1).uniqueResult();
    }

    private static void eqOrNull(Criteria c, String propertyName, Object value) {
        c.add(value == null ? Restrictions.isNull(propertyName) : Restrictions.eq(propertyName, value));
    }

    public static EvtCode commStateToDoorEvtCode(CommState commState) {
        return commState == CommState.ONLINE ? EvtCode.DOOR_ONLINE : EvtCode.DOOR_OFFLINE;
    }

    public static EvtCode commStateToControllerEvtCode(CommState commState) {
        return commState == CommState.ONLINE ? EvtCode.CONTROLLER_ONLINE : EvtCode.CONTROLLER_OFFLINE;
    }

    /** the device's latest event (by hardware time) of one of the codes, or null */
    public static Evt getMostRecentDevEvt(Session session, Integer devUnid, EvtCode[] evtCodes) {
        return (Evt) session.createCriteria(Evt.class)
                .add(Restrictions.eq("evtDevRef.devUnid", devUnid))
                .add(Restrictions.in("evtCode", (Object[]) evtCodes))
                .addOrder(Order.desc("hwTime"))
                .addOrder(Order.desc("unid"))
                .setMaxResults(1)
                .uniqueResult();
    }

    public static Evt getMostRecentDoorOnlineOfflineEvt(Session session, Integer devUnid) {
        return getMostRecentDevEvt(session, devUnid, new EvtCode[] { EvtCode.DOOR_ONLINE, EvtCode.DOOR_OFFLINE });
    }

    /** restricts the criteria (of an account-linked entity) to the owner's account */
    public static Criteria addAccountCriteria(AccountLinked owner, Criteria criteria) {
        Account account = owner.getAccount();
        return criteria.add(account == null ? Restrictions.isNull("account") : Restrictions.eq("account.unid", account.getUnid()));
    }

    /** restricts the criteria (of an account-linked entity) to the account with the unid, or to none if null */
    public static Criteria addAccountCriteria(Integer accountUnid, Criteria criteria) {
        return criteria.add(accountUnid == null ? Restrictions.isNull("account") : Restrictions.eq("account.unid", accountUnid));
    }

    /** the account's holiday calendar (the first, if there are several), or null */
    public static HolCal getSingletonHolCal(Session session, Door door) {
        List<?> holCals = addAccountCriteria(door, session.createCriteria(HolCal.class)).addOrder(Order.asc("unid")).list();
        return holCals.isEmpty() ? null : (HolCal) holCals.get(0);
    }

    /** the elements by start time, then stop time */
    public static List<SchedElement> getSortedElements(Sched sched) {
        List<SchedElement> result = new ArrayList<>(sched.getElements());
        result.sort(Comparator.comparing(SchedElement::getStart, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(SchedElement::getStop, Comparator.nullsLast(Comparator.naturalOrder())));
        return result;
    }

    /** the holidays by month and day, whatever their year */
    public static List<Hol> getSortedElements_IgnoreYear(HolCal holCal) {
        List<Hol> result = new ArrayList<>(holCal.getHols());
        result.sort(Comparator.comparing((Hol h) -> h.getDate().toLocalDate().getMonthValue())
                .thenComparing(h -> h.getDate().toLocalDate().getDayOfMonth()));
        return result;
    }

    /** lowest priority value first, those without one last */
    public static void sortDataLayoutsByPriority(List<DataLayout> dataLayouts) {
        dataLayouts.sort(Comparator.comparing(DataLayout::getPriority, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(DataLayout::getUnid, Comparator.nullsLast(Comparator.naturalOrder())));
    }

    /** the enabled data layouts, by priority */
    public static List<DataLayout> enabledDataLayouts(List<DataLayout> dataLayouts) {
        List<DataLayout> result = new ArrayList<>();
        for (DataLayout dataLayout : dataLayouts) {
            if (dataLayout.getEnabled()) {
                result.add(dataLayout);
            }
        }
        sortDataLayoutsByPriority(result);
        return result;
    }

    public static String getPin(Cred cred) {
        CardPin cardPin = cred.getCardPin();
        return cardPin == null ? null : cardPin.getPin();
    }

    public static Integer getFacilityCode(Cred cred) {
        CardPin cardPin = cred.getCardPin();
        return cardPin == null ? null : cardPin.getFacilityCode();
    }

    public static BigInteger getIssueCode(Cred cred) {
        CardPin cardPin = cred.getCardPin();
        return cardPin == null ? null : cardPin.getIssueCode();
    }

    /**
     * For each device the policy's assertions name, the ancestor a driver serves it through: the one under the node
     * (the device itself if it is right under the node). A device with no node above it goes into {@code missingAncestors}.
     */
    public static void getReferencedDevAncestorsForDrivers(Policy policy, Set<Dev> ancestors, Set<Dev> missingAncestors) {
        for (DevAspectStatePolicyAssertion assertion : policy.getAssertions()) {
            if (assertion.getDevExpression() == null || assertion.getDevExpression().getGeneralDevRestriction() == null) {
                continue;
            }
            for (Dev dev : assertion.getDevExpression().getGeneralDevRestriction().getDevs()) {
                Dev d = dev;
                while (d.getPhysicalParent() != null && d.getPhysicalParent().getDevType() != DevType.NODE) {
                    d = d.getPhysicalParent();
                }
                if (d.getPhysicalParent() == null) {
                    missingAncestors.add(dev);
                } else {
                    ancestors.add(d);
                }
            }
        }
    }

    public static boolean containsByUnid(Collection<? extends DevOrEvtDevRef> devs, DevOrEvtDevRef dev) {
        for (DevOrEvtDevRef d : devs) {
            if (Objects.equals(d.getUnid(), dev.getUnid())) {
                return true;
            }
        }
        return false;
    }
}
