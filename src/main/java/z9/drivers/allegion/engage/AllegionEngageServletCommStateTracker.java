/*
 * Tracks, for each door, a deadline by which its next check-in is expected, and reports the door
 * offline once that deadline passes. A database-download notice through onDbRequestedAndSent moves
 * the deadline and marks the door online. A task scheduled by start runs checkOffline for every
 * door this servlet manages, in one shared session per cycle. The deadline map is shared between
 * the caller's thread and the executor thread, so it is locked on itself. A door with no deadline
 * is first given one from its stored event history. start must be called before any offline checks
 * happen.
 */
package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import z9.config.NodeConfig;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.devstatedelta.CommStateDelta;
import z9.db.devstatedelta.DataDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.allegion.engage.json.EngageDateTime;
import z9.meta.ObjectModel;
import z9.obfuscation.Obfuscate;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.Door;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Tracks, per door, by when the next check-in with the Engage Servlet is expected.
 * A periodic task reports a door as offline once that time has passed without a check-in.
 */
@Obfuscate
public class AllegionEngageServletCommStateTracker
{
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(
            AllegionEngageServletCommStateTracker.class, "z9.drivers.allegion.engage", "AllegionEngageServletCommStateTracker");

    /**
     * Values are in milliseconds. Every deadline gets 10 minutes of grace. When a deadline is
     * seeded from history rather than from a download notice, 24 hours (86,400,000 ms) are assumed
     * between check-ins.
     */
    private static final long CHECK_IN_TOLERANCE = 10 * 60 * 1000;
    private static final long DEFAULT_CHECK_IN_INTERVAL = 24 * 60 * 60 * 1000;

    /**
     * The first check runs 5 seconds after start. After that, each check starts 5 minutes after
     * the previous one ends.
     */
    private static final long CHECK_OFFLINE_INTERVAL = 5 * 60 * 1000;
    private static final long CHECK_OFFLINE_STARTUP_DELAY = 5 * 1000;


    // ----------------------------------------------------------------------------------------------------
    // member vars

    private final ScheduledExecutorService executor;
    private final DbFacade dbFacade;
    private final NodeConfig nodeConfig;

    /**
     * volatile so that a stop call on one thread is seen by the executor thread and by callers of
     * onDbRequestedAndSent.
     */
    private volatile boolean stopping;

    /**
     * Maps door unid to a deadline in epoch milliseconds. Entries are added or overwritten here
     * but never removed.
     */
    @GuardedBy("expectNextCheckInBy_ByUnid")
    private Map<Integer, Long> expectNextCheckInBy_ByUnid = new HashMap<>();


    // ----------------------------------------------------------------------------------------------------
    // constructors

    public AllegionEngageServletCommStateTracker(
            ScheduledExecutorService executor,
            @NonNull DbFacade dbFacade,
            @CheckForNull NodeConfig nodeConfig)
    {
        this.executor = executor;
        this.dbFacade = dbFacade;
        this.nodeConfig = nodeConfig;
    }


    // ----------------------------------------------------------------------------------------------------
    // public methods

    public void start()
    {
        executor.scheduleWithFixedDelay(new CheckOfflineTask(), CHECK_OFFLINE_STARTUP_DELAY, CHECK_OFFLINE_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Only sets the flag. The task stays scheduled, but every later run returns at once and later
     * download notices are ignored.
     */
    public void stop()
    {
        stopping = true;
    }

    public void onDbRequestedAndSent(@NonNull Door door, @NonNull EngageDateTime dbDownloadTime, @NonNull DateTimeZone timeZone, @NonNull Session session)
    {
        if (stopping)
        {
            return;
        }

        logger.info(logPrefix(door) + "onDbRequestedAndSent: dbDownloadTime=" + dbDownloadTime);

        // The download time is read in the given zone. For example, a download at 02:00 in that
        // zone gives a deadline of 02:10, which is 600,000 ms later.
        DateTime dbDownloadDateTime = dbDownloadTime.getTime(timeZone);
        long expectNextCheckInBy = dbDownloadDateTime.getMillis() + CHECK_IN_TOLERANCE;

        logger.info(logPrefix(door) + "onDbRequestedAndSent: expectNextCheckInBy=" + new DateTime(expectNextCheckInBy));

        // Overwrites any deadline, including one seeded by checkOffline, so a seeded value lasts
        // only until the first download notice.
        synchronized (expectNextCheckInBy_ByUnid)
        {
            expectNextCheckInBy_ByUnid.put(door.getUnid(), expectNextCheckInBy);
        }

        dbFacade.changeDevAspectState("",
                                      session,
                                      door,
                                      new CommStateDelta(CommState.ONLINE, new EvtBuilder(DbFacade.commStateToDoorEvtCode(CommState.ONLINE))));

        // LAST_COMM records when this call runs, not the download time, written as a string in the
        // ISO_DATE_FORMAT.
        DateTime now = new DateTime();
        String nowIsoStr = now.toString(ObjectModel.ISO_DATE_FORMAT);

        dbFacade.changeDevAspectState(logPrefix(door),
                                      session,
                                      door,
                                      now,
                                      now,
                                      false,
                                      new DataDelta(DevAspect.LAST_COMM, nowIsoStr));

        logger.info(logPrefix(door) + "onDbRequestedAndSent: reported LAST_COMM as " + nowIsoStr);

        dbFacade.saveEvt(logPrefix(door), session, new EvtBuilder(EvtCode.DOOR_SYNC).dev(door).hwAnddbDateTime(new DateTime()));
    }


    // ----------------------------------------------------------------------------------------------------
    // non-public methods

    void checkOffline(@NonNull Door door, long now, @NonNull Session session)
    {
        // Runs the first time a door is checked; it seeds the deadline, then compares it with now,
        // which the task takes once for the whole cycle.
        logger.info(logPrefix(door) + "checkOffline");

        // True only when this call has just seeded the deadline from a stored event. It decides
        // the ONLINE report below.
        boolean seededFromCommEvt = false;
        Long expectNextCheckInBy;
        synchronized (expectNextCheckInBy_ByUnid)
        {
            expectNextCheckInBy = expectNextCheckInBy_ByUnid.get(door.getUnid());

            // seed the expected check-in time if not yet known
            if (expectNextCheckInBy == null)
            {
                // The seed is the hardware time of the newest DOOR_SYNC, if that is newer than any
                // DOOR_OFFLINE. Otherwise it is the newest online/offline event if that is
                // DOOR_ONLINE. Each seed adds 24 h 10 min, so a sync at 08:00 gives 08:10 the next
                // day. These queries run while the map lock is held.
                Evt lastCommEvt = DbFacade.getMostRecentDevEvt(session, door.getUnid(),
                        new EvtCode[] { EvtCode.DOOR_SYNC, EvtCode.DOOR_OFFLINE });
                if (lastCommEvt == null || lastCommEvt.getEvtCode() != EvtCode.DOOR_SYNC || lastCommEvt.getHwTime() == null)
                {
                    Evt lastOnlineOfflineEvt = DbFacade.getMostRecentDoorOnlineOfflineEvt(session, door.getUnid());
                    if (lastOnlineOfflineEvt != null && lastOnlineOfflineEvt.getEvtCode() == EvtCode.DOOR_ONLINE && lastOnlineOfflineEvt.getHwTime() != null)
                    {
                        expectNextCheckInBy = lastOnlineOfflineEvt.getHwTime().getTime() + DEFAULT_CHECK_IN_INTERVAL + CHECK_IN_TOLERANCE;
                        seededFromCommEvt = true;
                    }
                    else
                    {
                        // With no usable history, the door gets a full interval from now before it
                        // can be reported offline. No state is reported for it on this call.
                        expectNextCheckInBy = now + DEFAULT_CHECK_IN_INTERVAL + CHECK_IN_TOLERANCE;
                    }
                }
                else
                {
                    expectNextCheckInBy = lastCommEvt.getHwTime().getTime() + DEFAULT_CHECK_IN_INTERVAL + CHECK_IN_TOLERANCE;
                    seededFromCommEvt = true;
                }
                expectNextCheckInBy_ByUnid.put(door.getUnid(), expectNextCheckInBy);
            }
        }

        logger.info(logPrefix(door) + "checkOffline: expectNextCheckInBy=" + new DateTime(expectNextCheckInBy)
                                    + " now=" + new DateTime(now) + (seededFromCommEvt ? " (seeded from last comm evt)" : ""));

        // Strictly past the deadline. This runs every cycle, so an OFFLINE change is requested on
        // each run until a download notice moves the deadline.
        if (now > expectNextCheckInBy)
        {
            logger.info(logPrefix(door) + "checkOffline: expectNextCheckInBy=" + new DateTime(expectNextCheckInBy)
                                        + " now=" + new DateTime(now) + ": reporting offline");

            // offline
            dbFacade.changeDevAspectState("",
                                          session,
                                          door,
                                          new CommStateDelta(CommState.OFFLINE, new EvtBuilder(DbFacade.commStateToDoorEvtCode(CommState.OFFLINE))));
        }
        else if (seededFromCommEvt)
        {
            // Reports ONLINE only on the seeding call. Later calls before the deadline request no
            // change.
            logger.info(logPrefix(door) + "checkOffline: within expected check-in window per last comm evt: reporting online");

            dbFacade.changeDevAspectState("",
                                          session,
                                          door,
                                          new CommStateDelta(CommState.ONLINE, new EvtBuilder(DbFacade.commStateToDoorEvtCode(CommState.ONLINE))));
        }

    }


    // ----------------------------------------------------------------------------------------------------
    // inner types

    class CheckOfflineTask
    implements Runnable
    {
        @Override
        public void run()
        {
            // An exception that escapes a task run by scheduleWithFixedDelay cancels all its later
            // runs, so failures are caught and logged here.
            try
            {
                runImpl();
            }
            catch (Exception e)
            {
                logger.error("CheckOfflineTask: unexpected error (will retry on next cycle)", e);
            }
        }

        private void runImpl()
        {
            if (stopping)
            {
                return;
            }

            if (logger.isTraceEnabled())
            {
                logger.trace("CheckOfflineTask");
            }

            long now = System.currentTimeMillis();

            // All doors in a cycle share this session and it is committed once. If one door
            // throws, the remaining doors are skipped and nothing is committed, but the finally
            // block still closes the session.
            Session session = dbFacade.openSession();
            try
            {
                for (Door door : AllegionEngageServlet.getEngageDoorsDirectlyManagedByThisServlet(session, nodeConfig))
                {
                    checkOffline(door, now, session);
                }

                if (DbFacade.transactionActive(session))
                {
                    DbFacade.flushAndCommit(session);
                }
            }
            finally
            {
                dbFacade.closeSession(session);
            }
        }
    }
    
    static String logPrefix(@NonNull Door door)
    {
        return AllegionEngageServlet.logPrefix(door);
    }

}
