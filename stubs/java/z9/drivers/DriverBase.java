// Stand-in for the Z9 platform's class: the base of a driver the daemon runs: its globals, database facade, life cycle, health check, dev actions, policy assertions and database changes.
package z9.drivers;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.logging.log4j.Logger;
import org.hibernate.Hibernate;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.DbChange;
import z9.db.SessionHolder;
import z9.drivers.policy.EffectiveDevStateMgr;
import z9.drivers.policy.PolicyActionContext;
import z9.om.dev.Dev;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.actions.DoorModeDevActionParams;
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams;
import z9.om.dev.actions.SoftwareUpdateDevActionParams;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;

public abstract class DriverBase {
    private final Logger logger;
    protected Z9DaemonGlobals daemonGlobals;
    protected DbFacade dbFacade;

    public DriverBase(Logger logger) {
        this.logger = logger;
    }

    public abstract void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception;

    public abstract void stop();

    public abstract void join(int millis) throws InterruptedException;

    /** throws when the driver is not healthy: its database does not answer */
    public void healthCheck() throws Exception {
        if (daemonGlobals != null && daemonGlobals.healthCheckHandler != null
                && daemonGlobals.healthCheckHandler.handleGetHealthCheck(logger) != 200) {
            throw new IllegalStateException("database health check failed");
        }
    }

    /** throws when the driver's executor has stopped */
    public void healthCheck(ScheduledExecutorService executor, TrackingThreadFactory threadFactory) throws Exception {
        if (executor == null || executor.isShutdown()) {
            throw new IllegalStateException("executor not running");
        }
    }

    /** the effective door states from the policies in force (the daemon's) */
    protected EffectiveDevStateMgr getEffectiveDevStateMgr() {
        return daemonGlobals.effectiveDevStateMgr;
    }

    /** called after stored objects changed; a driver overrides it to follow them */
    public void onDbChanges(List<DbChange> changes) {
    }

    /** whether the driver executes policy assertions on its devices itself */
    public boolean supportPolicyAssertions() {
        return false;
    }

    /** the policy engine's entry: executes ({@code state} true) or ends each of the policy's assertions on doors */
    public void executePolicy(Policy policy, PolicyActionContext context, boolean state, SessionHolder sessionHolder)
            throws Exception {
        for (DevAspectStatePolicyAssertion assertion : policy.getAssertions()) {
            executeDevAspectStatePolicyAssertion_Door(policy, context, state, assertion, sessionHolder, "[" + policy.getName() + "] ");
        }
    }

    /** executes ({@code state} true) or ends a policy's assertion on doors; a driver that supports assertions overrides it */
    protected void executeDevAspectStatePolicyAssertion_Door(Policy policy, PolicyActionContext context, boolean state,
            DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
        throw new UnsupportedOperationException("executeDevAspectStatePolicyAssertion_Door");
    }

    /** whether {@code e} is an expected failure, logged without a stack trace */
    public boolean isCommonException(Throwable e) {
        return e instanceof DoorOfflineException;
    }

    /**
     * The host's entry for an operator's action on a device: refused on a door whose dev actions are disabled, else
     * passed to the driver's hook for the action (a software update: the door's or the controller's).
     */
    public void devAction(SessionHolder sessionHolder, DevActionType type, Dev dev, Object params) throws Exception {
        dev = (Dev) Hibernate.unproxy(dev);
        if (dev instanceof Door && ((Door) dev).getDoorConfig() != null && ((Door) dev).getDoorConfig().getDevActionsDisabled()) {
            throw new IllegalStateException("Dev actions are disabled on " + dev);
        }
        switch (type) {
            case DOOR_MOMENTARY_UNLOCK -> doorMomentaryUnlock_singleDev(sessionHolder, (Door) dev, (DoorMomentaryUnlockDevActionParams) params);
            case DOOR_RESYNC -> doorResync_singleDev(sessionHolder, (Door) dev);
            case CONTROLLER_RESYNC -> controllerResync_singleDev(sessionHolder, (Controller) dev);
            case SOFTWARE_UPDATE -> {
                if (dev instanceof Door) {
                    doorSoftwareUpdate_singleDev(sessionHolder, (Door) dev, (SoftwareUpdateDevActionParams) params);
                } else {
                    controllerSoftwareUpdate_singleDev(sessionHolder, (Controller) dev, (SoftwareUpdateDevActionParams) params);
                }
            }
            default -> throw new UnsupportedOperationException(type.name());
        }
    }

    // Dev actions the host asks of the driver; a driver overrides those it supports.

    protected void doorModeChange(SessionHolder sessionHolder, Dev dev, DoorModeDevActionParams params) throws Exception {
        throw new UnsupportedOperationException("doorModeChange");
    }

    protected void doorMomentaryUnlock_singleDev(SessionHolder sessionHolder, Door door,
            DoorMomentaryUnlockDevActionParams params) throws Exception {
        throw new UnsupportedOperationException("doorMomentaryUnlock");
    }

    protected void doorResync_singleDev(SessionHolder sessionHolder, Door door) throws Exception {
        throw new UnsupportedOperationException("doorResync");
    }

    protected void controllerResync_singleDev(SessionHolder sessionHolder, Controller controller) throws Exception {
        throw new UnsupportedOperationException("controllerResync");
    }

    protected void doorSoftwareUpdate_singleDev(SessionHolder sessionHolder, Door door,
            SoftwareUpdateDevActionParams params) throws Exception {
        throw new UnsupportedOperationException("doorSoftwareUpdate");
    }

    protected void controllerSoftwareUpdate_singleDev(SessionHolder sessionHolder, Controller controller,
            SoftwareUpdateDevActionParams params) throws Exception {
        throw new UnsupportedOperationException("controllerSoftwareUpdate");
    }
}
