/*
 * Services lock gateways and standalone RC locks that connect over WebSocket, keeping one
 * GatewayControllerState per device in a map keyed by the upper-case 16-character serial. Startup
 * loads enabled gateway controllers and RC doors from the database. A publisher then calls back
 * into this class on connect, disconnect and event. A connect claims servicing rights, loads the
 * site key, reports ONLINE, queries device info, link list and lock status, pushes clocks and
 * firmware URLs, and starts each online door's credential database transfer before per-state poll
 * and time-sync tasks run on one scheduled executor. Audit events are queued per door and drained
 * under that door's lock into Evt records. Database change notifications mark states stale,
 * re-push door configs or rebind and drop gateway states under per-serial reconcile locks, while
 * comm state writes share separate per-serial write locks with a periodic OFFLINE baseline scan.
 */
package z9.drivers.allegion.engage.websocket

import com.google.gson.Gson
import java.math.BigInteger
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.eclipse.jetty.websocket.api.Callback
import org.eclipse.jetty.websocket.api.StatusCode
import org.hibernate.Criteria
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.hibernate.resource.transaction.spi.TransactionStatus
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.config.AllegionEngageDriverConfig
import z9.config.AllegionEngageWebSocketDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.commondata.CommonDoorModes
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CommActivityStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.CookedValueDelta
import z9.db.devstatedelta.DataDelta
import z9.db.devstatedelta.DevAspectStateDelta
import z9.db.devstatedelta.DoorLocalStateDelta
import z9.db.devstatedelta.DoorModeDelta
import z9.db.devstatedelta.TamperStateDelta
import z9.drivers.DoorOfflineException
import z9.drivers.DriverBase
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.UnknownDeviceRejectedTracker
import z9.drivers.access.DoorAccessTransaction
import z9.drivers.access.dataformat.BitBuffer
import z9.drivers.access.dataformat.DataFormatter
import z9.drivers.access.dataformat.DecodedRead
import z9.drivers.allegion.engage.AllegionEngageCredentialEncryptor
import z9.drivers.allegion.engage.AllegionEngageDriver
import z9.drivers.allegion.engage.AllegionEngageJsonApi
import z9.drivers.allegion.engage.Domain2AllegionEngage
import z9.drivers.allegion.engage.UserIdTracker_SyncState
import z9.drivers.allegion.engage.audits.AuditCategory
import z9.drivers.allegion.engage.audits.AuditCode
import z9.drivers.allegion.engage.json.Config
import z9.drivers.allegion.engage.json.ConfigRequest
import z9.drivers.allegion.engage.json.CredentialReportEntry
import z9.drivers.allegion.engage.json.DbRequest
import z9.drivers.allegion.engage.json.EdgeDeviceAudit
import z9.drivers.allegion.engage.json.EdgeDeviceAudits
import z9.drivers.allegion.engage.json.EdgeDeviceDbDownloadStatus
import z9.drivers.allegion.engage.json.EdgeDeviceLinkListResult
import z9.drivers.allegion.engage.json.EdgeDeviceLockStatusResult
import z9.drivers.allegion.engage.json.EdgeDeviceParametersConfig
import z9.drivers.allegion.engage.json.EdgeDeviceParametersContainer
import z9.drivers.allegion.engage.json.EdgeDeviceStatus
import z9.drivers.allegion.engage.json.EngageDateTime
import z9.drivers.allegion.engage.json.GatewayConfig
import z9.drivers.allegion.engage.json.GatewayConfigContainer
import z9.drivers.allegion.engage.json.GatewayConfigGeneral
import z9.drivers.allegion.engage.json.GatewayDeviceInfoContainer
import z9.drivers.allegion.engage.json.GatewayTimeResult
import z9.drivers.allegion.engage.json.WebSocketEngageSingleEdgeDeviceAudits
import z9.drivers.allegion.engage.json.enums.DatabaseDownloadStatus
import z9.drivers.allegion.engage.json.enums.GatewayFeature
import z9.drivers.allegion.engage.json.enums.LinkCommStatus
import z9.drivers.allegion.engage.json.enums.LockState_State
import z9.drivers.allegion.engage.json.enums.LockState_Status
import z9.drivers.allegion.engage.json.enums.SignalQuality
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.sync.SyncStateTracker
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Site
import z9.om.cred.Cred
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.datalayout.DataLayoutType
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommActivityState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.DoorLocalState
import z9.om.dev.state.TamperState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.dev.types.DoorModeType
import z9.om.evt.EvtCode
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtDevRef
import z9.om.policy.Policy
import z9.om.policy.expression.DevExpressionType
import z9.om.sched.Sched
import z9.om.softwareupdate.SoftwareUpdate
import z9.om.sync.SyncDestinationType
import z9.util.Bytes
import z9.util.Logging
import z9.xml.ControllerRef
import z9.xml.DevRef
import z9.xml.DoorRef

/**
 * Allegion Engage WebSocket Driver.
 *
 * This driver manages Allegion Engage lock controllers (RCs) via the cloud gateway.
 *
 * Key responsibilities:
 * - Poll RC lock status
 * - Sync door configurations to edge devices
 * - Sync database (users/credentials) to edge devices
 *
 * Gateway requests used:
 * - **Config push**: PUT /edgeDevices/{linkId}/config to send door configuration
 * - **Database sync**: PUT /edgeDevices/{linkId}/database to sync users/credentials
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver : DriverBase(logger)
{
    /**
     * Live state per device, shared by gateway controllers and RC doors, which are told apart by
     * isRC. Lookups normalize a 32-character serial to its last 16 characters and upper-case it
     * before reading, so entries are expected under the short upper-case form. The rebind and drop
     * paths replace or remove entries only under the serial's reconcile lock, using remove(key,
     * value) so that a state replaced in the meantime is never removed by mistake.
     */
    private val gatewayControllerStates = ConcurrentHashMap<String, GatewayControllerState>()

    /**
     * Maps each serial to the controller unid last refused a rebind. shouldLogRefusedRebind
     * compares against it so that a refusal repeated on every scan is logged only once. A
     * successful bind or a drop removes the entry, so the next refusal for that serial is logged
     * again.
     */
    private val refusedRebinds = ConcurrentHashMap<String, Int>()

    /**
     * One monitor object per upper-case serial, created on first use and never removed. Loads,
     * rebinds and drops for the same serial run one at a time, while different serials proceed in
     * parallel.
     */
    private val reconcileLocks = ConcurrentHashMap<String, Any>()

    /**
     * computeIfAbsent makes concurrent first callers share the same monitor. Upper-casing maps
     * 'abcd' and 'ABCD' to one lock. The key is not shortened, so callers must already pass the
     * form used as the map key.
     */
    private fun reconcileLock(serialNumber: String): Any =
        reconcileLocks.computeIfAbsent(serialNumber.uppercase()) { Any() }

    /**
     * Coordinates servicing claims between driver instances. It is null when it could not be
     * obtained at startup. In that case claimOrRenewForServicing reports success, releases do
     * nothing and the OFFLINE baseline is written without claiming.
     */
    private var driverManagedStateDistributor: DriverManagedStateDistributor? = null

    /**
     * When set before run, this is used instead of asking the driver coordinator for a
     * distributor.
     */
    var driverManagedStateDistributorOverride: DriverManagedStateDistributor? = null

    /**
     * Per-serial monitor, separate from the reconcile locks. It serializes comm state writes, so
     * the baseline OFFLINE write, the connect and disconnect reports and the RC state reports for
     * one device never interleave their transactions.
     */
    private fun commStateWriteLock(serialNumber: String): Any =
        commStateWriteLocks.computeIfAbsent(serialNumber.uppercase()) { Any() }

    /**
     * Returns true without a distributor, so servicing goes ahead unguarded. An RC state claims
     * its door's DevRef when one is set, and a gateway claims its controller. Several RCs under
     * the same integration controller therefore claim separately instead of all contending for
     * their shared parent.
     */
    private fun claimOrRenewForServicing(controllerState: GatewayControllerState, op: String): Boolean {
        val dmsd = driverManagedStateDistributor ?: return true
        val claimRef = if (controllerState.isRC) controllerState.rcClaimDevRef ?: controllerState.controllerRef
                       else controllerState.controllerRef
        return dmsd.claimOrRenew(claimRef, op)
    }

    /**
     * Releases exactly the reference that claimOrRenewForServicing would have claimed. Both
     * methods must pick it the same way, or a claim taken on one reference would never be
     * released.
     */
    private fun releaseForServicing(controllerState: GatewayControllerState, op: String) {
        val dmsd = driverManagedStateDistributor ?: return
        val claimRef = if (controllerState.isRC) controllerState.rcClaimDevRef ?: controllerState.controllerRef
                       else controllerState.controllerRef
        dmsd.release(claimRef, op)
    }

    /**
     * Asked once per rejected unknown serial whether the rejection should be logged and saved as
     * an event again. The connection is closed either way.
     */
    private val unknownDeviceRejectedTracker = UnknownDeviceRejectedTracker()

    /**
     * NoConnectionException counts as routine, so the catch blocks throughout this class log it at
     * info without a stack trace instead of at error.
     */
    override fun isCommonException(e: Throwable?): Boolean {
        if (e is NoConnectionException)
            return true
        return super.isCommonException(e)
    }

    /**
     * Order matters here. Configs, DbFacade and the distributor are set before any executor
     * exists. Controllers are loaded before the publisher is started. The publisher field is
     * assigned only after pub.run returns, so until then every publisher?. call in this class does
     * nothing.
     */
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.daemonGlobals = daemonGlobals
        this.config = daemonGlobals.daemonConfig.allegionEngageWebSocketDriverConfig
        this.engageDriverConfig = daemonGlobals.daemonConfig.allegionEngageDriverConfig
        this.dbFacade = DbFacade(logger, daemonGlobals)
        // A failure to get the distributor is not fatal. The driver then runs with a null
        // distributor: claims always succeed and baselines are written without a claim.
        this.driverManagedStateDistributor = driverManagedStateDistributorOverride ?: try {
            daemonGlobals.driverCoordinator.getDriverManagedStateDistributor(DEV_PLATFORM, javaClass.name)
        } catch (e: Exception) {
            logger.warn("Unable to obtain DriverManagedStateDistributor; servicing claims and the OFFLINE baseline will run unguarded: $e")
            null
        }

        logger.info("Starting AllegionEngageWebSocketDriver")

        // Falls back to 4 threads when no config is present. Polling, time sync, initial sync,
        // audit drains, lock control and change processing all share this pool.
        val numThreads = config?.numExecutorThreads ?: 4
        executor = Executors.newScheduledThreadPool(numThreads) { r ->
            Thread(threadGroup, r, "AllegionEngageWebSocket-Executor").apply { isDaemon = true }
        }
        // A cached pool gives each database transfer monitor its own thread. A monitor may sleep
        // and poll for up to an hour, so it does not hold one of the scheduled pool's threads for
        // that long.
        dbTransferMonitorExecutor = Executors.newCachedThreadPool { r ->
            Thread(threadGroup, r, "AllegionEngageWebSocket-DbTransferMonitor").apply { isDaemon = true }
        }

        // Runs the load on the executor with a timeout, so a slow database cannot hold startup
        // indefinitely. Gateways that were not loaded in time are loaded lazily when they connect.
        loadControllersWithTimeout()

        val pub = AllegionEngageWebSocketPublisher()
        // The publisher asks for site keys through resolveSiteKey, which tries the override before
        // the database lookup.
        pub.siteKeyProvider = { serialNumber -> resolveSiteKey(this, serialNumber) }
        // Uses the state's log prefix when the serial is known, otherwise an analysis code derived
        // from the serial.
        pub.logPrefixProvider = { serialNumber ->
            getControllerStateForSerial(serialNumber)?.logPrefix ?: Logging.analysisCode(serialNumber)
        }
        pub.onGatewayConnected = { conn -> handleGatewayConnected(conn) }
        pub.onGatewayDisconnected = { serial -> handleGatewayDisconnected(serial) }
        pub.onEventReceived = { conn, event -> handleEvent(conn, event) }
        pub.run(daemonGlobals, threadGroup)
        publisher = pub

        // The first scan runs after 5 seconds, then every 60. The exception is caught inside the
        // task because an uncaught exception from a scheduleAtFixedRate task cancels all of its
        // later runs.
        executor?.scheduleAtFixedRate(
            {
                try {
                    baselineNotConnectedDevicesOffline()
                } catch (e: Exception) {
                    logger.error("baselineNotConnectedDevicesOffline task: $e", e)
                }
            },
            BASELINE_SCAN_INITIAL_DELAY_SECS, BASELINE_SCAN_INTERVAL_SECS, TimeUnit.SECONDS
        )
        // Every 5 seconds, renews the claim for each connected state. A failed renewal is only
        // logged; the connection stays open and servicing continues.
        executor?.scheduleAtFixedRate(
            {
                try {
                    for (state in gatewayControllerStates.values) {
                        if (state.connected && !claimOrRenewForServicing(state, "renewClaims")) {
                            logger.warn("${state.logPrefix}renewClaims: failed to claim/renew servicing claim")
                        }
                    }
                } catch (e: Exception) {
                    logger.warn("renewClaims task: $e", e)
                }
            },
            CLAIM_RENEW_INTERVAL_SECS, CLAIM_RENEW_INTERVAL_SECS, TimeUnit.SECONDS
        )

        logger.info("AllegionEngageWebSocketDriver started with ${gatewayControllerStates.size} gateway controllers")
    }

    // A 32-character serial is reduced to its last 16 characters.
    private fun normalizeSerialToShort(serialNumber: String): String {
        // Example: '1111222233334444AAAABBBBCCCCDDDD' (32 characters) becomes 'AAAABBBBCCCCDDDD'.
        // Any other length, including 16, passes through unchanged.
        return if (serialNumber.length == 32) {
            serialNumber.substring(16)
        } else {
            serialNumber
        }
    }

    // A short serial is padded with 16 leading zeros to the 32-character form.
    private fun expandSerialToLong(serialNumber: String): String {
        // Only an exact length of 32 passes through unchanged, so a 16-character serial becomes 32
        // characters but a 10-character one becomes 26. getConnectionForSerial looks connections
        // up by this long form.
        return if (serialNumber.length == 32) {
            serialNumber
        } else {
            "0000000000000000$serialNumber"
        }
    }

    /**
     * Accepts short or long serials in any case, because the state map key is always the
     * upper-case short form.
     */
    private fun getControllerStateForSerial(serialNumber: String): GatewayControllerState? {
        val normalized = normalizeSerialToShort(serialNumber.uppercase())
        return gatewayControllerStates[normalized]
    }

    /**
     * Connections are looked up by the 32-character form, the opposite of the state map, which
     * uses the 16-character form.
     */
    private fun getConnectionForSerial(serialNumber: String): GatewayConnection? {
        val serial = serialNumber.uppercase()
        val longSerial = expandSerialToLong(serial)
        return publisher?.getConnection(longSerial)
    }

    /**
     * Sets stopping first so the sync and monitor loops leave at their next check. It then cancels
     * each state's scheduled tasks without interrupting a run already in progress, releases claims
     * held for connected states, stops the publisher, and finally interrupts executor threads with
     * shutdownNow.
     */
    override fun stop() {
        logger.info("Stopping AllegionEngageWebSocketDriver")
        stopping = true

        for (state in gatewayControllerStates.values) {
            state.statusPollTask?.cancel(false)
            state.timeSyncTask?.cancel(false)
            state.lockTimeSyncTask?.cancel(false)
        }

        for (state in gatewayControllerStates.values) {
            if (state.connected) {
                try {
                    releaseForServicing(state, "stop")
                } catch (e: Exception) {
                    logger.debug("${state.logPrefix}stop: exception releasing claim: $e")
                }
            }
        }

        publisher?.stop()

        executor?.shutdownNow()
        dbTransferMonitorExecutor?.shutdownNow()
    }

    /**
     * Valid only after stop. The publisher and each executor are each waited on for up to millis
     * in turn, so the total wait is bounded per component and not overall. The references are
     * cleared afterwards, which turns later executor?. and publisher?. calls into no-ops.
     */
    override fun join(millis: Int) {
        if (!stopping)
            throw IllegalStateException("Not stopping")

        publisher?.join(millis)
        executor?.awaitTermination(millis.toLong(), TimeUnit.MILLISECONDS)
        dbTransferMonitorExecutor?.awaitTermination(millis.toLong(), TimeUnit.MILLISECONDS)

        publisher = null
        executor = null
        dbTransferMonitorExecutor = null
    }

    /**
     * Loads on the calling thread when there is no executor, or when the configured timeout is
     * zero or negative (the default is 60 seconds). Otherwise the load runs on the executor while
     * this thread waits up to the timeout.
     */
    private fun loadControllersWithTimeout() {
        val exec = executor
        if (exec == null) {
            logger.warn("No executor available - loading controllers synchronously")
            loadControllersFromDatabase()
            return
        }

        val timeoutSeconds = config?.controllerLoadTimeoutSeconds_NullSafe ?: 60
        if (timeoutSeconds <= 0) {
            logger.info("Controller load timeout disabled, loading synchronously")
            loadControllersFromDatabase()
            return
        }

        logger.info("Loading controllers from database (timeout: ${timeoutSeconds}s)")

        val future = exec.submit {
            loadControllersFromDatabase()
        }

        try {
            future.get(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            logger.info("Controllers loaded successfully from database")
        } catch (e: TimeoutException) {
            logger.error("Controller loading timed out after $timeoutSeconds seconds - startup continues but controllers may be missing")
            // cancel(true) interrupts the load thread. States already put into the map stay there,
            // and the rest load lazily on connect.
            future.cancel(true)
        } catch (e: InterruptedException) {
            logger.error("Controller loading interrupted: $e", e)
            // Restores the interrupt flag so that code further up the calling thread still sees
            // the interruption.
            Thread.currentThread().interrupt()
        } catch (e: ExecutionException) {
            logger.error("Error loading controllers: ${e.cause?.message}", e.cause)
        }
    }

    /**
     * Load enabled gateway controllers and RC doors from the database.
     */
    private fun loadControllersFromDatabase() {
        val facade = dbFacade
        if (facade == null) {
            logger.warn("No DbFacade available - skipping database load")
            return
        }

        var session: Session? = null

        // One uncached session serves both passes. A failure for one controller or door is logged
        // and the loop moves on, while a failure of a query itself aborts the rest of the load.
        try {
            session = facade.openSessionNoCache()

            val gatewayControllers = loadEnabledGatewayControllers(session)
            logger.info("Found ${gatewayControllers.size} enabled gateway controllers")
            for (controller in gatewayControllers) {
                try {
                    loadGatewayController(session, controller)
                } catch (e: Exception) {
                    logger.error("${Logging.logPrefix(controller)} Error loading gateway controller: $e", e)
                }
            }

            // RC doors are loaded after gateways. A serial already held by a gateway makes
            // loadRCDoor's require fail, and that failure is caught and logged for the single
            // door.
            val rcDoors = loadEnabledRCDoorDevices(session)
            logger.info("Found ${rcDoors.size} enabled RC doors")
            for (rcDoor in rcDoors) {
                try {
                    loadRCDoorOnStartup(session, rcDoor)
                } catch (e: Exception) {
                    logger.error("${Logging.logPrefix(rcDoor)} Error loading RC door: $e", e)
                }
            }

        } catch (e: Exception) {
            logger.error("Error loading controllers from database: $e", e)
        } finally {
            session?.let { facade.closeSession(it) }
        }
    }

    /**
     * Keeps the enabled gateway children of the integration controller. proxySafeCast returns null
     * for a child that is not a Controller, and that child is dropped.
     */
    private fun loadGatewayControllersForIntegration(session: Session, integrationController: Controller): List<Controller> {
        val result = mutableListOf<Controller>()
        val physicalChildren = integrationController.physicalChildren ?: emptySet()
        for (child in physicalChildren) {
            if (child.devType == DevType.IO_CONTROLLER &&
                child.devMod in GATEWAY_CONTROLLER_DEV_MODS &&
                child.enabled) {
                val controller = ObjectModel.proxySafeCast(child, Controller::class.java)
                if (controller != null) result.add(controller)
            }
        }
        return result
    }

    /**
     * Keeps the enabled RC door children of the integration controller, dropping any child that
     * does not cast to Door.
     */
    private fun loadRCDoorsForIntegration(session: Session, integrationController: Controller): List<Door> {
        val result = mutableListOf<Door>()
        val physicalChildren = integrationController.physicalChildren ?: emptySet()
        for (child in physicalChildren) {
            if (child.devType == DevType.DOOR &&
                child.devMod in RC_DOOR_DEV_MODS &&
                child.enabled) {
                val door = ObjectModel.proxySafeCast(child, Door::class.java)
                if (door != null) result.add(door)
            }
        }
        return result
    }

    companion object {
        private val logger: Logger = LogManager.getLogger(AllegionEngageWebSocketDriver::class.java)

        const val NAME = "AllegionEngageWebSocketDriver"
        val INTEGRATION_CONTROLLER_DEV_MOD = DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION

        val GATEWAY_CONTROLLER_DEV_MODS: Set<DevMod> = EnumSet.of(
            DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_GWE,
            DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_GWE2
        )

        val RC_DOOR_DEV_MODS: Set<DevMod> = Domain2AllegionEngage.RC_DOOR_DEV_MODS

        /**
         * Fixed link id of the single lock behind an RC connection. RC door states get it at load
         * time, and again on connect if it is still null. The RC requests use it in their paths.
         */
        const val RC_LINK_ID = "dev00000"

        private val DEV_PLATFORM = DevPlatform.ALLEGION_ENGAGE

        /**
         * Maximum gap, in either direction, between a credential audit and the SUCCESS paired with
         * it. A gap of exactly 1000 ms still pairs.
         */
        private const val CLOSE_IN_TIME_AUDIT_DELTA_MILLIS = 1000L

        /**
         * Extra wait added to the pairing window before a held credential audit is flushed on its
         * own: 1000 + 500 = 1500 ms after the upload that held it.
         */
        private const val HELD_CREDENTIAL_AUDIT_FLUSH_MARGIN_MILLIS = 500L

        private const val BASELINE_SCAN_INTERVAL_SECS = 60L
        private const val BASELINE_SCAN_INITIAL_DELAY_SECS = 5L
        private const val CLAIM_RENEW_INTERVAL_SECS = 5L

        /**
         * Volatile so that a hook installed from another thread is seen by the audit drains. It
         * receives each decrypted credential-report entry's time string and bytes before any Cred
         * lookup.
         */
        @Volatile
        var testCredentialCallback: ((String, ByteArray) -> Unit)? = null

        /**
         * Used when no driver config is present. The config getters may supply a different
         * interval.
         */
        const val DEFAULT_GATEWAY_TIME_SYNC_INTERVAL_MINUTES = 60
        /**
         * A value of zero or less in the config disables the periodic lock clock push, though
         * connect still pushes once.
         */
        const val DEFAULT_LOCK_TIME_SYNC_INTERVAL_MINUTES = 1440  // 24 hours

        /** Timeout for short-lived request/response operations. */
        private const val REQUEST_TIMEOUT_MS = 30_000L

        /**
         * An override that returns null for a serial falls through to the database lookup instead
         * of ending the search.
         */
        private fun resolveSiteKey(driver: AllegionEngageWebSocketDriver, serialNumber: String): ByteArray? {
            val override = driver.siteKeyProviderOverride
            if (override != null) {
                override(serialNumber)?.let { return it }
            }
            return driver.getSiteKeyBytesForSerialNumber(serialNumber)
        }

        /**
         * 202 counts as accepted. sendLockControlCommand logs it as cached by the gateway for a
         * lock that is not connected.
         */
        @JvmStatic
        fun isLockControlAccepted(status: String?): Boolean {
            return status == "200" || status == "202"
        }

        // ========== Controller & Device Loading ==========

        @JvmStatic
        fun loadEnabledGatewayControllers(session: Session): List<Controller> {
            val criteria = session.createCriteria(Controller::class.java)
            DbFacade.devPlatformCriteria(criteria, DEV_PLATFORM)
            criteria.add(Restrictions.`in`("devMod", GATEWAY_CONTROLLER_DEV_MODS))
            criteria.add(Restrictions.eq("enabled", true))
            @Suppress("UNCHECKED_CAST")
            return criteria.list() as List<Controller>
        }

        @JvmStatic
        fun loadEnabledIntegrationControllers(session: Session): List<Controller> {
            val criteria = session.createCriteria(Controller::class.java)
            DbFacade.devPlatformCriteria(criteria, DEV_PLATFORM)
            DbFacade.devModCriteria(criteria, INTEGRATION_CONTROLLER_DEV_MOD)
            criteria.add(Restrictions.eq("enabled", true))
            @Suppress("UNCHECKED_CAST")
            return criteria.list() as List<Controller>
        }

        @JvmStatic
        fun loadEnabledRCDoorDevices(session: Session): List<Door> {
            val criteria = session.createCriteria(Door::class.java)
            DbFacade.devPlatformCriteria(criteria, DEV_PLATFORM)
            criteria.add(Restrictions.`in`("devMod", RC_DOOR_DEV_MODS))
            criteria.add(Restrictions.eq("enabled", true))
            @Suppress("UNCHECKED_CAST")
            return criteria.list() as List<Door>
        }

        // ========== EdgeDeviceAudit Monitoring ==========

        private fun closeInTime(a: EdgeDeviceAudit, b: EdgeDeviceAudit, dateTimeZone: DateTimeZone): Boolean {
            // A missing time on either audit means the two are never paired.
            val dt1 = a.time?.getTime(dateTimeZone)
            val dt2 = b.time?.getTime(dateTimeZone)

            if (dt1 == null || dt2 == null) return false

            // Example: audits at 12:00:00.200 and 12:00:01.150 are 950 ms apart and pair; 1001 ms
            // apart would not.
            val diffInMillis = dt2.millis - dt1.millis
            return abs(diffInMillis) <= CLOSE_IN_TIME_AUDIT_DELTA_MILLIS
        }

        private fun getTimeZone(door: Door): String? {
            // Search order: door, door's site, door's account, then the same three on the physical
            // parent. The first non-blank id wins, and null makes callers fall back to the JVM
            // default zone.
            if (!door.timeZone.isNullOrBlank()) {
                return door.timeZone
            }
            if (!door.site?.timeZone.isNullOrBlank()) {
                return door.site?.timeZone
            }
            if (!door.account?.timeZone.isNullOrBlank()) {
                return door.account?.timeZone
            }

            // check parent
            val controller = door.physicalParent
            if (controller != null) {
                if (!controller.timeZone.isNullOrBlank()) {
                    return controller.timeZone
                }
                if (!controller.site?.timeZone.isNullOrBlank()) {
                    return controller.site?.timeZone
                }
                if (!controller.account?.timeZone.isNullOrBlank()) {
                    return controller.account?.timeZone
                }
            }

            return null
        }
    }

    /**
     * Backing map for commStateWriteLock. Like the reconcile locks, its entries are never removed.
     */
    private val commStateWriteLocks = ConcurrentHashMap<String, Any>()

    /**
     * External WebSocket publisher interface.
     *
     * @see AllegionEngageWebSocketPublisher
     */
    var publisher: AllegionEngageWebSocketPublisher? = null
        /**
         * Only run and join assign it; other classes can read but not replace it.
         */
        private set

    private var config: AllegionEngageWebSocketDriverConfig? = null
    private var engageDriverConfig: AllegionEngageDriverConfig? = null

    /**
     * Null before run and after join, when every executor?. submission in this class is skipped.
     */
    private var executor: ScheduledExecutorService? = null

    // Runs the database transfer monitors, each of which waits up to an hour, apart from [executor].
    private var dbTransferMonitorExecutor: ExecutorService? = null

    /**
     * Volatile so that worker threads see stop() promptly. It is checked between doors and between
     * transfer monitor polls.
     */
    @Volatile
    private var stopping = false

    /**
     * Volatile because it is written by a test hook and read on connect and publisher threads.
     */
    @Volatile
    private var siteKeyProviderOverride: ((String) -> ByteArray?)? = null

    // ==================== Startup Loading ====================

    /**
     * Load an RC door on startup.
     *
     * RC doors are standalone devices whose externalId is the serial number.
     */
    private fun loadRCDoorOnStartup(session: Session, rcDoor: Door) {
        val logPrefix = Logging.logPrefix(rcDoor)
        logger.info("$logPrefix Loading RC door: ${Logging.toRefString(rcDoor)}")

        // The same check happens inside loadRCDoor, but there a missing id throws; here it is
        // logged and the door is skipped.
        val serialNumber = rcDoor.externalId?.uppercase()
        if (serialNumber.isNullOrBlank()) {
            logger.error("$logPrefix Missing serial number (externalId field)")
            return
        }

        loadRCDoor(session, rcDoor)
    }

    /**
     * Load a gateway controller (standard, non-RC) on startup.
     */
    // Validates the controller and builds DoorState map from enabled children
    private fun loadGatewayController(session: Session, controller: Controller): GatewayControllerState? {
        val logPrefix = Logging.logPrefix(controller)
        logger.info("$logPrefix ${Logging.toRefString(controller)}")

        // Rejects a controller of the wrong DevMod with a log rather than an exception, so the
        // lazy loader and bind callers get null back.
        if (!GATEWAY_CONTROLLER_DEV_MODS.contains(controller.devMod)) {
            logger.error("$logPrefix Expected DevMod in $GATEWAY_CONTROLLER_DEV_MODS but got ${controller.devMod}")
            return null
        }

        val serialNumber = controller.externalId?.uppercase()
        if (serialNumber.isNullOrBlank()) {
            logger.error("$logPrefix Missing serial number (externalId field)")
            return null
        }

        // The work runs under the serial's reconcile lock. Callers that already hold it, such as
        // the lazy loader and bindSerialToGatewayController, re-enter it, because JVM monitors are
        // reentrant.
        return synchronized(reconcileLock(serialNumber)) {
            loadGatewayControllerLocked(session, controller, serialNumber, logPrefix)
        }
    }

    // Called under synchronized(reconcileLock(serial)) after preconditions verified
    private fun loadGatewayControllerLocked(
        session: Session,
        controller: Controller,
        serialNumber: String,
        logPrefix: String,
    ): GatewayControllerState? {
        // The first state for a serial wins. A second gateway with the same serial is refused
        // here, and only bindSerialToGatewayController may replace an existing entry.
        if (gatewayControllerStates.containsKey(serialNumber)) {
            logger.error("$logPrefix Duplicate gateway serial number detected: $serialNumber -- refusing to overwrite existing state")
            return null
        }

        // Only a gateway sitting directly under an integration controller is loaded.
        if (!hasIntegrationControllerParent(controller)) {
            logger.error("$logPrefix Gateway controller has invalid parent (expected integration controller): ${controller.physicalParent?.let { Logging.toRefString(it) } ?: "null"}")
            return null
        }

        // siteKeyBytes starts null and is filled by ensureSiteKeyLoaded on the first connect.
        val controllerState = GatewayControllerState(
            controllerUnid = controller.unid,
            controllerRef = ControllerRef(controller),
            serialNumber = serialNumber,
            siteKeyBytes = null,
            logPrefix = "$logPrefix${Logging.toRefString(controller)} "
        )

        // Only enabled doors get a DoorState, and a child that does not cast to Door is skipped.
        // linkId stays null until a link list maps the door's externalId to a link.
        val enabledDoors = controller.physicalChildren.orEmpty()
            .filter { it.devType == DevType.DOOR && it.enabled }

        for (doorEntity in enabledDoors) {
            val door = ObjectModel.proxySafeCast(doorEntity, Door::class.java) ?: continue
            val doorState = DoorState(
                doorUnid = door.unid,
                doorRef = DoorRef(door),
                externalId = door.externalId,
                logPrefix = "${Logging.logPrefix(door)}${Logging.toRefString(door)} ",
            )
            controllerState.addDoorState(doorState)
            logger.debug("${doorState.logPrefix}Added door state for ${door.externalId}")
        }

        // The state is put into the map only after all its door states are added, so readers never
        // see a half-filled gateway.
        gatewayControllerStates[serialNumber] = controllerState

        logger.info("$logPrefix Loaded gateway controller with ${controllerState.getDoorStatesCopy().size} doors")
        return controllerState
    }

    /**
     * Get a site's 32-byte encryption key from the database.
     *
     * @param session Active Hibernate session
     * @param site The Site entity (must have encryptionKeyRef set)
     * @return The raw key bytes, or null if not found or invalid
     */
    private fun getSiteKeyBytes(session: Session, site: Site?): ByteArray? {
        if (site == null) return null

        val siteKeyRef = site.encryptionKeyRef ?: return null

        // Load the encryption key
        val dbFacade = dbFacade ?: return null
        val encryptionKey = dbFacade.loadEncryptionKey(session, siteKeyRef)
        if (encryptionKey == null) {
            logger.warn("${Logging.logPrefix(site)} No site key found for $siteKeyRef")
            return null
        }

        // Validate key length (must be 32 bytes)
        val keyBytes = encryptionKey.bytes
        // Only keys of exactly 32 bytes are accepted. Any other length returns null, which stops
        // syncing for the device at connect.
        if (keyBytes.size != 32) {
            logger.error("${Logging.logPrefix(site)} Site key must be 32 bytes, got ${keyBytes.size}")
            return null
        }

        logger.debug("${Logging.logPrefix(site)}Loaded site key: ********")
        return keyBytes
    }

    // ==================== Database Lazy Loading ====================

    /**
     * Try to load a gateway controller from database by serial number.
     *
     * @param serialNumber The gateway serial number
     * @return The loaded state, or null if not found
     */
    private fun tryLoadGatewayControllerBySerialNumber(serialNumber: String): GatewayControllerState? {
        val dbFacade = dbFacade ?: return null
        var session: Session? = null
        return try {
            session = dbFacade.openSessionNoCache()
            // The serial is shortened and upper-cased for the state map, but queried in lower
            // case. The database externalId is therefore matched against the lower-case short
            // form.
            val normalizedSerial = normalizeSerialToShort(serialNumber.uppercase())

            val criteria = session.createCriteria(Controller::class.java)
                .add(Restrictions.eq("externalId", normalizedSerial.lowercase()))
                .add(Restrictions.eq("devPlatform", DevPlatform.ALLEGION_ENGAGE))
                .add(Restrictions.`in`("devMod", GATEWAY_CONTROLLER_DEV_MODS))
                .add(Restrictions.eq("enabled", true))

            val controllers = criteria.list() as List<Controller>

            // Both no match and several matches return null, which makes the connect handler close
            // the connection and report an unknown device.
            when {
                controllers.isEmpty() -> {
                    logger.warn("No gateway controller found in database for serial number: $serialNumber")
                    null
                }
                controllers.size > 1 -> {
                    logger.error("Multiple gateway controllers found for serial number: $serialNumber \u2014 refusing to choose")
                    null
                }
                else -> {
                    val controller = controllers[0]
                    logger.info("Found gateway controller for $serialNumber in database, loading...")
                    // Re-checks the map under the reconcile lock, so a state loaded concurrently
                    // for the same serial is reused instead of loaded twice. If
                    // loadGatewayController refuses, the result is null.
                    synchronized(reconcileLock(normalizedSerial)) {
                        gatewayControllerStates[normalizedSerial] ?: loadGatewayController(session, controller)
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("Error loading gateway controller by serial number $serialNumber: $e", e)
            null
        } finally {
            session?.let { dbFacade.closeSession(it) }
        }
    }

    /**
     * Try to load an RC door from database by serial number.
     * The door IS the device — externalId is the serial number.
     */
    private fun tryLoadRCBySerialNumber(serialNumber: String): GatewayControllerState? {
        val dbFacade = dbFacade ?: return null
        var session: Session? = null
        return try {
            session = dbFacade.openSessionNoCache()
            // Normalized the same way as the gateway lookup: short upper case for the map key,
            // lower case for the query.
            val normalizedSerial = normalizeSerialToShort(serialNumber.uppercase())

            val criteria = session.createCriteria(Door::class.java)
                .add(Restrictions.eq("externalId", normalizedSerial.lowercase()))
                .add(Restrictions.eq("devPlatform", DevPlatform.ALLEGION_ENGAGE))
                .add(Restrictions.`in`("devMod", RC_DOOR_DEV_MODS))
                .add(Restrictions.eq("enabled", true))

            val doors = criteria.list() as List<Door>

            // Both no match and several matches return null, and the RC connect handler then
            // closes the connection.
            when {
                doors.isEmpty() -> {
                    logger.warn("No RC door found in database for serial number: $serialNumber")
                    null
                }
                doors.size > 1 -> {
                    logger.error("Multiple RC doors found for serial number: $serialNumber \u2014 refusing to choose")
                    null
                }
                else -> {
                    val door = doors[0]
                    logger.info("Found RC door for $serialNumber in database, loading...")
                    // loadRCDoor throws when the serial is already present or the parent is wrong.
                    // The catch below turns that into null, so the connection is closed.
                    loadRCDoor(session, door)
                }
            }
        } catch (e: Exception) {
            logger.error("Error loading RC by serial number $serialNumber: $e", e)
            null
        } finally {
            session?.let { dbFacade.closeSession(it) }
        }
    }

    /**
     * Load an RC door into a GatewayControllerState.
     *
     * RC doors are standalone devices — externalId is the serial number.
     * linkId is "dev00000" for all RC connections.
     *
     * @param session Active Hibernate session
     * @param door The Door entity with externalId set to serial number
     * @return Configured GatewayControllerState
     */
    private fun loadRCDoor(session: Session, door: Door): GatewayControllerState {
        val logPrefix = Logging.logPrefix(door)
        val sn = door.externalId?.uppercase() ?: throw IllegalArgumentException("RC door has no externalId")
        logger.info("$logPrefix Loading RC door: ${Logging.toRefString(door)}")
        // require throws IllegalArgumentException rather than returning null, so every caller has
        // to catch it.
        require(!gatewayControllerStates.containsKey(sn)) { "Duplicate RC serial number detected: $sn \u2014 refusing to overwrite existing state" }
        val parentController = ObjectModel.proxySafeCast(door.physicalParent, Controller::class.java)
        require(parentController != null && parentController.devMod == INTEGRATION_CONTROLLER_DEV_MOD) { "RC door has invalid parent (expected integration controller): ${door.physicalParent?.let { Logging.toRefString(it) } ?: "null"}" }

        // The controller fields point at the parent integration controller, not at the door. The
        // door itself is carried in rcClaimDevRef and in the single DoorState.
        val controllerState = GatewayControllerState(
            controllerUnid = parentController.unid,
            controllerRef = ControllerRef(parentController),
            serialNumber = sn,
            siteKeyBytes = null,
            logPrefix = "[RC:$sn] "
        )

        val doorState = DoorState(
            doorUnid = door.unid,
            doorRef = DoorRef(door),
            externalId = door.externalId,
            logPrefix = logPrefix,
        ).apply { linkId = RC_LINK_ID }
        controllerState.addDoorState(doorState)
        // isRC and rcClaimDevRef are set before the state enters the map, so no reader sees an RC
        // state without them.
        controllerState.isRC = true
        controllerState.rcClaimDevRef = DevRef(door)
        gatewayControllerStates[sn] = controllerState
        logger.info("$logPrefix Loaded RC door with linkId=dev00000")
        return controllerState
    }

    // ==================== Test Support ====================

    /**
     * Set a custom site key provider for testing.
     *
     * @param provider Function that takes controller serial number and returns the site key bytes, or null
     */
    fun setSiteKeyProviderForTesting(provider: ((String) -> ByteArray?)?) {
        siteKeyProviderOverride = provider
        logger.debug("Set site key provider override for testing")
    }

    fun getGatewayControllerUnidForTesting(serialNumber: String): Int? {
        // Returns null for an RC state, whose controllerUnid is the parent integration controller
        // rather than a gateway.
        return getControllerStateForSerial(serialNumber)?.let { if (!it.isRC) it else null }?.controllerUnid
    }

    /** Get gateway controller state by serial number. */
    fun getGatewayControllerState(serialNumber: String): GatewayControllerState? {
        // Same normalization as getControllerStateForSerial, so short or long serials in any case
        // find the entry.
        val sn = normalizeSerialToShort(serialNumber.uppercase())
        return gatewayControllerStates[sn]
    }

    /**
     * Create a test gateway controller state for integration tests.
     *
     * Sets up per-gateway state without database lookups.
     *
     * @param serialNumber The gateway serial number
     * @param doorExternalIds List of door IDs mapped to this gateway
     * @param siteKeyBytes Optional site key for decryption (32 bytes)
     * @return The created GatewayControllerState
     */
    fun createTestGatewayControllerState(
        serialNumber: String,
        doorExternalIds: List<String>,
        siteKeyBytes: ByteArray? = null,
    ): GatewayControllerState {
        // Upper-cased but not shortened, then stored directly, bypassing the duplicate and parent
        // checks of the database loaders.
        val sn = serialNumber.uppercase()
        val state = GatewayControllerState(
            controllerUnid = 0, // Test controller
            controllerRef = ControllerRef(),
            serialNumber = sn,
            siteKeyBytes = siteKeyBytes,
            logPrefix = "[TEST:$sn] "
        )
        // Door unids are 1, 2, 3 and so on in list order, and door refs are empty.
        for ((index, doorExtId) in doorExternalIds.withIndex()) {
            state.addDoorState(DoorState(
                doorUnid = index + 1,
                doorRef = DoorRef(),
                externalId = doorExtId,
                logPrefix = "[TEST:Door:$doorExtId] ",
            ))
        }
        // Overwrites any existing entry for the serial without a reconcile lock.
        gatewayControllerStates[sn] = state

        return state
    }

    /** Test-only: Directly acknowledge audits for a controller. */
    fun testAcknowledgeAudits(serialNumber: String, linkId: String): Boolean {
        // Calls acknowledgeAudits exactly as a committed audit batch would, and returns false only
        // when no state exists.
        val sn = normalizeSerialToShort(serialNumber.uppercase())
        val controllerState = gatewayControllerStates[sn]
        if (controllerState == null) {
            logger.warn("testAcknowledgeAudits: No controller state for $sn")
            return false
        }
        acknowledgeAudits(controllerState, linkId)
        return true
    }

    private fun closeUnknownDeviceConnection(
        connection: GatewayConnection,
        kind: String,
        missingEntity: String,
        evtCode: EvtCode,
        devType: DevType,
    ) {
        // The connection is always closed first. The warning and the rejection event are written
        // only when the tracker allows it for this serial. A failure to close and a failure to
        // save are each logged and swallowed.
        val serialNumber = connection.serialNumber
        try {
            connection.session.session.close(
                StatusCode.NORMAL,
                "Unknown $kind: no matching $missingEntity in database",
                Callback.NOOP,
            )
        } catch (e: Exception) {
            logger.debug("Exception closing $kind connection for $serialNumber: $e")
        }
        if (!unknownDeviceRejectedTracker.shouldSave(serialNumber)) {
            return
        }
        logger.warn("$kind $serialNumber connected but no matching $missingEntity found in database; closing connection.")
        try {
            // The event carries the serial as external id and as data, with platform and dev type
            // set, because there is no database device to reference.
            val evtDevRef = EvtDevRef()
            evtDevRef.setExternalId(serialNumber)
            evtDevRef.devPlatform = DEV_PLATFORM
            evtDevRef.devType = devType
            dbFacade.saveEvt(
                "[Engage WSock] ",
                EvtBuilder(evtCode)
                    .evtDevRef(evtDevRef)
                    .data(serialNumber),
            )
        } catch (e: Exception) {
            logger.warn("Failed to save $evtCode event for $kind $serialNumber: $e")
        }
    }

    // ==================== Gateway Handlers ====================

    private fun handleGatewayConnected(connection: GatewayConnection) {
        // RC connections take a separate path, which has no activeConnection dedup and no
        // discarded check.
        if (connection.connectionType == ConnectionType.RC) {
            handleRCConnected(connection)
            return
        }

        val serialNumber = connection.serialNumber
        logger.info("Gateway connected: $serialNumber")

        // A missing state triggers a lazy database load. A serial with no match, or with an
        // ambiguous match, is closed and reported.
        var controllerState = getControllerStateForSerial(serialNumber)
        if (controllerState == null) {
            logger.info("No controller state for gateway $serialNumber, attempting to load from database...")
            controllerState = tryLoadGatewayControllerBySerialNumber(serialNumber)
            if (controllerState == null) {
                closeUnknownDeviceConnection(
                    connection,
                    kind = "Gateway",
                    missingEntity = "controller",
                    evtCode = EvtCode.UNKNOWN_CONTROLLER_REJECTED,
                    devType = DevType.IO_CONTROLLER,
                )
                return
            }
        }

        // Ensure site key is available before syncing
        val siteKeyBytes = ensureSiteKeyLoaded(controllerState, serialNumber)
        // Without a site key the method returns before claiming, leaving the connection open but
        // with no state marked connected and no tasks scheduled.
        if (siteKeyBytes == null) {
            logger.error("${controllerState.logPrefix}No site key available for $serialNumber; cannot sync")
            return
        }

        // The claim is taken before any state is touched. If another instance is servicing the
        // same controller, this connection is closed rather than both instances driving the
        // gateway.
        if (!claimOrRenewForServicing(controllerState, "gatewayConnected")) {
            logger.warn("${controllerState.logPrefix}Gateway connected but claim is held by another driver instance; closing connection")
            try {
                connection.session.session.close(StatusCode.NORMAL, "Serviced by another driver instance", Callback.NOOP)
            } catch (e: Exception) {
                logger.debug("${controllerState.logPrefix}Exception closing connection: $e")
            }
            return
        }

        // Dedup: only the first connected() call for a given connection runs the connect path.
        val previous = controllerState.activeConnection.getAndSet(connection)
        if (previous === connection) {
            logger.info("${controllerState.logPrefix}Connect path has already run for this connection; not running it again")
            return
        }
        // A state quiesced by a rebind or drop is not serviced; connected stays false, so its
        // tasks would skip anyway.
        if (controllerState.discarded) {
            logger.info("${controllerState.logPrefix}State was discarded before the connect path ran; not servicing it")
            return
        }
        controllerState.connected = true
        // Clears per-door transfer flags left over from a previous connection, so syncDoor does
        // not defer forever to a transfer nobody is monitoring.
        for (doorState in controllerState.getDoorStatesCopy()) {
            doorState.dbTransferInProgress.set(false)
            doorState.dbSyncPending.set(false)
        }

        // Run initial sync in background so we don't block the connector thread
        executor?.submit {
            try {
                reportGatewayCommStateSync(controllerState, CommState.ONLINE)
                queryGatewayDeviceInfo(connection, controllerState)
                syncGatewayTime(connection, controllerState)
                queryLinkList(connection, controllerState)
                applyCachedEdgeDeviceFirmwareObservations(controllerState)
                pushPendingLockFirmwareUrls(connection, controllerState)
                syncLockTimes(connection, controllerState)
            } catch (e: Exception) {
                if (isCommonException(e)) {
                    logger.info("${controllerState.logPrefix}Unable to complete initial sync: $e")
                } else {
                    logger.error("${controllerState.logPrefix}Unable to complete initial sync: $e", e)
                }
            }
        }

        // Start scheduled status polling
        scheduleStatusPolling(connection, controllerState)

        // Start scheduled time sync
        scheduleGatewayTimeSync(connection, controllerState)

        // Start scheduled lock time sync
        scheduleLockTimeSync(connection, controllerState)
    }

    // ==================== RC Handlers ====================

    private fun handleRCConnected(connection: GatewayConnection) {
        val serialNumber = connection.serialNumber
        logger.info("RC connected: $serialNumber")

        var controllerState = getControllerStateForSerial(serialNumber)
        if (controllerState == null) {
            logger.info("No state for RC $serialNumber, attempting to load from database...")
            controllerState = tryLoadRCBySerialNumber(serialNumber)
            if (controllerState == null) {
                closeUnknownDeviceConnection(
                    connection,
                    kind = "RC",
                    missingEntity = "door",
                    evtCode = EvtCode.UNKNOWN_DOOR_REJECTED,
                    devType = DevType.DOOR,
                )
                return
            }
        }

        // Ensure site key is available before syncing
        val siteKeyBytes = ensureSiteKeyLoaded(controllerState, serialNumber)
        if (siteKeyBytes == null) {
            logger.error("${controllerState.logPrefix}No site key available for RC $serialNumber; cannot sync")
            return
        }

        if (!claimOrRenewForServicing(controllerState, "rcConnected")) {
            logger.warn("${controllerState.logPrefix}RC connected but claim is held by another driver instance; closing connection")
            try {
                connection.session.session.close(StatusCode.NORMAL, "Serviced by another driver instance", Callback.NOOP)
            } catch (e: Exception) {
                logger.debug("${controllerState.logPrefix}Exception closing connection: $e")
            }
            return
        }

        controllerState.connected = true
        // Clears leftover transfer flags for the RC's door, as the gateway path does.
        for (ds in controllerState.getDoorStatesCopy()) {
            ds.dbTransferInProgress.set(false)
            ds.dbSyncPending.set(false)
        }

        // Auto-assign the fixed RC link ID
        val doorState = controllerState.getDoorStatesCopy().firstOrNull()
        // The link id is normally set already at load; it is assigned here only if it is still
        // null.
        if (doorState != null && doorState.linkId == null) {
            doorState.linkId = RC_LINK_ID
            logger.info("${controllerState.logPrefix}Assigned RC link ID: dev00000")
        }

        // Run initial RC sync in background
        executor?.submit {
            try {
                // The steps run in this order: ONLINE comm state, mark the door online, parameters
                // (which also writes full state), lock status (which writes state again with
                // sensor data), then a forced full sync.
                reportRCCommStateSync(controllerState, CommState.ONLINE)
                // Mark the RC's door online
                controllerState.getDoorStatesCopy().firstOrNull()?.online = true
                queryRCDeviceInfo(connection, controllerState)
                queryRCLockStatus(connection, controllerState)

                // Force a full config sync
                controllerState.configStale.set(true)
                syncAllDoors(connection, controllerState)
            } catch (e: Exception) {
                if (isCommonException(e)) {
                    logger.info("${controllerState.logPrefix}Unable to complete RC initial sync: $e")
                } else {
                    logger.error("${controllerState.logPrefix}Unable to complete RC initial sync: $e", e)
                }
            }
        }

        // Start scheduled RC status polling
        scheduleRCStatusPolling(connection, controllerState)
    }

    // ==================== Polling ====================

    /**
     * Schedule periodic status polling for a connected gateway.
     */
    private fun scheduleStatusPolling(connection: GatewayConnection, controllerState: GatewayControllerState) {
        // Defaults to 60 seconds when no config is present.
        val intervalSeconds = config?.statusPollIntervalSeconds_NullSafe ?: 60
        logger.info("${controllerState.logPrefix}Scheduling status polling every $intervalSeconds seconds")

        // Cancels a task left from a previous connection, so only one poll task runs per state.
        // The field is shared with RC polling.
        controllerState.statusPollTask?.cancel(false)

        // The task keeps this connection object. A reconnect reschedules it with the new one, and
        // a disconnected state skips runs until the disconnect handler cancels the task.
        controllerState.statusPollTask = executor?.scheduleAtFixedRate({
            try {
                if (!controllerState.connected) {
                    logger.debug("${controllerState.logPrefix}Gateway disconnected, skipping poll")
                    return@scheduleAtFixedRate
                }
                pollStatus(connection, controllerState)
            } catch (e: Exception) {
                if (isCommonException(e)) {
                    logger.info("${controllerState.logPrefix}Unable to complete status poll: $e")
                } else {
                    logger.error("${controllerState.logPrefix}Unable to complete status poll: $e", e)
                }
            }
        }, intervalSeconds.toLong(), intervalSeconds.toLong(), TimeUnit.SECONDS)
    }

    /**
     * Single poll cycle: query link list → update door states → query lock status and
     * report state.
     */
    private fun pollStatus(connection: GatewayConnection, controllerState: GatewayControllerState) {
        logger.info("${controllerState.logPrefix}Status poll starting")

        // 1. Query link list
        val response = publisher?.sendRequestSync(
            connection.serialNumber, "GET", "/edgeDevices/linkList",
            timeoutMs = REQUEST_TIMEOUT_MS,
        ) ?: return
        // Any status other than 200 ends the cycle without touching door states or lock status.
        if (response.status != "200") {
            logger.warn("${controllerState.logPrefix}Link list poll failed: status=${response.status}")
            return
        }

        if (response.messageBody.isNullOrBlank()) {
            logger.warn("${controllerState.logPrefix}Empty link list response body")
            return
        }

        val gson = AllegionEngageJsonApi.buildGson()
        val linkListResult = try {
            gson.fromJson(response.messageBody, EdgeDeviceLinkListResult::class.java)
        } catch (e: Exception) {
            logger.error("${controllerState.logPrefix}Error parsing link list: $e", e)
            return
        }
        for (link in linkListResult.linkList ?: emptyList()) {
            val deviceId = link.deviceId
            if (deviceId.isNullOrBlank()) continue

            // An unknown device id tries to adopt the door from the database. If that fails, the
            // link is ignored for this cycle.
            var doorState = controllerState.getDoorStateByExternalId(deviceId)
            if (doorState == null) {
                doorState = tryReparentDoor(controllerState, deviceId)
                if (doorState == null) continue
            }

            // Map deviceId → linkId on first poll
            if (doorState.linkId == null && link.linkId != null) {
                doorState.linkId = link.linkId
                doorState.macAddress = link.macAddr
                logger.info("${doorState.logPrefix}Mapped deviceId=${link.deviceId} to linkId=${link.linkId}")
            }

            // Update online/signal/battery state
            doorState.online = (link.linkCommStatus == LinkCommStatus.CONNECTED)
            // Example: MED becomes 66.0. A missing or unknown quality clears the cached value to
            // null.
            doorState.signalQuality = when (link.signalQuality) {
                SignalQuality.LOW -> 33.0
                SignalQuality.MED -> 66.0
                SignalQuality.HIGH -> 100.0
                else -> null
            }
            // A voltage string that is not a number leaves the previous value in place and is
            // logged only at trace.
            link.batteryVoltages?.main?.let { str ->
                try { doorState.batteryVoltage = str.toDouble() } catch (e: Exception) { logger.trace("Error parsing battery voltage: $e") }
            }
        }

        // Re-parent missing doors
        if (!linkListResult.linkList.isNullOrEmpty()) {
            reparentMissingDoors(controllerState, linkListResult)
        }

        controllerState.lastLinkListResult = linkListResult

        // 2. Query lock status and report state
        queryLockStatusAndReportState(connection, controllerState, linkListResult)

        logger.info("${controllerState.logPrefix}Status poll complete")
    }
    // ==================== Disconnect ====================

    private fun handleGatewayDisconnected(serialNumber: String) {
        val controllerState = getControllerStateForSerial(serialNumber)
        // Called for RC connections as well as gateways.
        val logPrefix = controllerState?.logPrefix ?: "[$serialNumber] "
        logger.info("${logPrefix}Gateway disconnected")
        if (controllerState != null) {
            // connected goes false first, so running poll, sync and monitor loops stop at their
            // next check.
            controllerState.connected = false
            // Clear the active connection
            controllerState.activeConnection.set(null)
            controllerState.statusPollTask?.cancel(false)
            controllerState.statusPollTask = null
            controllerState.timeSyncTask?.cancel(false)
            controllerState.timeSyncTask = null
            controllerState.lockTimeSyncTask?.cancel(false)
            controllerState.lockTimeSyncTask = null
            // Mark all doors offline
            for (door in controllerState.getDoorStatesCopy()) door.online = false

            // Runs off the publisher's thread. An RC state writes its door's comm state, while a
            // gateway writes the controller's comm state and then OFFLINE for each door.
            executor?.submit {
                try {
                    // Release the claim even if reporting fails
                    if (controllerState.isRC) {
                        reportRCCommStateSync(controllerState, CommState.OFFLINE)
                    } else {
                        reportGatewayCommStateSync(controllerState, CommState.OFFLINE)
                    }
                }
                finally {
                    releaseForServicing(controllerState, "disconnected")
                }
            }
        }
    }

    // ==================== Events ====================

    private fun handleEvent(connection: GatewayConnection, event: GatewayEvent) {
        val controllerState = getControllerStateForSerial(connection.serialNumber)
        if (controllerState == null) {
            logger.warn("No controller state for event from ${connection.serialNumber}")
            return
        }

        logger.debug("${controllerState.logPrefix}Event: type=${event.eventType}, source=${event.source}, deviceId=${event.deviceId}")

        // Source and type are matched case-insensitively. Only edge device audits are processed;
        // gateway events are only logged.
        when (event.source.lowercase()) {
            "gateway" -> processGatewayEvent(controllerState, event)

            "edgedevice" -> {
                when (event.eventType.lowercase()) {
                    "audit" -> {
                        // Queueing happens on the calling thread so batches keep arrival order.
                        // Draining runs on the executor and serializes on the door's audit lock,
                        // so a drain that starts late may find the queue already emptied by an
                        // earlier one.
                        val doorState = queueAuditEvent(controllerState, event)
                        if (doorState != null) {
                            executor?.submit {
                                try {
                                    drainAuditUploads(controllerState, doorState)
                                } catch (e: Exception) {
                                    logger.error("${controllerState.logPrefix}Error processing audit event: $e", e)
                                }
                            }
                            logger.debug("${controllerState.logPrefix}Audit event queued from ${event.deviceId}")
                        }
                    }

                    else -> logger.info("${controllerState.logPrefix}Unknown edgeDevice event type: ${event.eventType}, deviceId=${event.deviceId}")
                }
            }

            else -> logger.info("${controllerState.logPrefix}Unknown event source: ${event.source}, type=${event.eventType}")
        }
    }

    /**
     * Ensures site key bytes are loaded for a controller, looking them up on demand.
     *
     * Once the key has been loaded, the first check returns it right away with no db access.
     *
     * Synchronized to prevent double-loading if called concurrently.
     *
     * @param controllerState The gateway controller state
     * @param serialNumber Serial number of the hardware (used for logging and DB lookup)
     * @return The site key bytes, or null if not found
     */
    private fun ensureSiteKeyLoaded(controllerState: GatewayControllerState, serialNumber: String): ByteArray? {
        // Fast path: key already loaded
        controllerState.siteKeyBytes?.let { return it }

        // Slow path: look up key (synchronized to prevent double-load)
        return synchronized(controllerState) {
            // Double-check after acquiring lock
            controllerState.siteKeyBytes ?: run {
                // An override that returns null falls through to the database lookup.
                val providerKey = siteKeyProviderOverride?.invoke(serialNumber)
                val key = providerKey ?: getSiteKeyBytesForSerialNumber(serialNumber)
                // A null result is not cached, so each later call retries the lookup.
                if (key != null) {
                    controllerState.siteKeyBytes = key
                    logger.info(controllerState.logPrefix + "Loaded site key on demand for $serialNumber")
                }
                key
            }
        }
    }

    /**
     * Looks up the site key for a serial number: first via the door with the matching external id,
     * then via a controller with that external id.
     *
     * @return The site key bytes, or null if no DbFacade, no matching device or no site is found,
     *         or the lookup fails
     */
    private fun getSiteKeyBytesForSerialNumber(serialNumber: String): ByteArray? {
        val facade = this.dbFacade ?: run {
            logger.warn("No DbFacade available - cannot look up site key for $serialNumber")
            return null
        }
        var session: Session? = null
        try {
            session = facade.openSessionNoCache()
            // Example: '1111222233334444AAAABBBBCCCCDDDD' is looked up as 'aaaabbbbccccdddd'.
            val externalId = normalizeSerialToShort(serialNumber.uppercase()).lowercase()

            // Doors are searched first, so an RC door and a controller that share an external id
            // resolve through the door's site.
            val dev = DbFacade.findDevByExternalId(session, externalId, DevPlatform.ALLEGION_ENGAGE, DevType.DOOR)
            if (dev != null) {
                val site = dev.site
                if (site == null) {
                    logger.warn(Logging.logPrefix(dev) + " Missing site for Dev externalId=$externalId")
                    return null
                }
                return getSiteKeyBytes(session, site)
            }

            val criteria: Criteria = session.createCriteria(Controller::class.java)
                .add(Restrictions.eq("externalId", externalId))
                .add(Restrictions.eq("devPlatform", DevPlatform.ALLEGION_ENGAGE))
            // Unlike the lazy loaders, several matches are not refused: the first controller is
            // used, with no enabled or DevMod filter.
            val controllers = criteria.list() as List<Controller>
            if (controllers.isEmpty()) {
                logger.warn("No Dev or Controller found with externalId=$externalId or serialNumber=$serialNumber")
                return null
            }
            val controller = controllers[0]
            val site = controller.site
            if (site == null) {
                logger.warn(Logging.logPrefix(controller) + " Missing site for Controller externalId=$externalId")
                return null
            }
            return getSiteKeyBytes(session, site)
        } catch (e: Exception) {
            logger.error("Error looking up site key for serial number $serialNumber: $e", e)
            return null
        } finally {
            session?.let { facade.closeSession(it) }
        }
    }

    /**
     * Processes a gateway event.
     *
     * @param controllerState Controller state
     * @param event The event to process
     */
    private fun processGatewayEvent(controllerState: GatewayControllerState, event: GatewayEvent) {
        logger.info(controllerState.logPrefix + "Gateway event: type=${event.eventType}, deviceId=${event.deviceId}, body=${event.eventBody}")

        // Gateway-sourced audits are only logged and never saved or acknowledged.
        when (event.eventType.lowercase()) {
            "audit" -> {
                logger.info(controllerState.logPrefix + "Gateway audit event: ${event.eventBody}")
            }
            else -> {
                logger.info(controllerState.logPrefix + "Unhandled gateway event type: ${event.eventType}")
            }
        }
    }

    /**
     * Parses an audit event body and adds it to the door's pending audit upload queue.
     *
     * @return the DoorState whose pendingAuditUploads was just added to (so the caller can
     *         drain that door), or null in every other outcome — parse failure, empty
     *         audit event, or unknown linkId.
     */
    private fun queueAuditEvent(controllerState: GatewayControllerState, event: GatewayEvent): DoorState? {
        val gson = AllegionEngageJsonApi.buildGson()

        // A parse failure drops the event without acknowledging it.
        val auditContainer = try {
            gson.fromJson(event.eventBody, WebSocketEngageSingleEdgeDeviceAudits::class.java)
        } catch (e: Exception) {
            logger.error(controllerState.logPrefix + "Error parsing audit event body: $e", e)
            return null
        }

        val edgeDeviceAudits = auditContainer.edgeDevice
        // An empty container or one with no audits is dropped without acknowledgement.
        if (edgeDeviceAudits == null || edgeDeviceAudits.isEmpty()) {
            logger.debug(controllerState.logPrefix + "Empty audit event")
            return null
        }

        val linkId = edgeDeviceAudits.linkId
        logger.info(controllerState.logPrefix + "Processing ${edgeDeviceAudits.audits.size} audit(s) from linkId=$linkId")

        val doorState = controllerState.getDoorStateByLinkId(linkId!!)
        if (doorState == null) {
            logger.warn(controllerState.logPrefix + "No door state found for linkId=$linkId")
            return null
        }

        // Appended from the event thread, and polled only while holding auditLock.
        doorState.pendingAuditUploads.add(edgeDeviceAudits)
        return doorState
    }

    /**
     * Drains all pending audit batches for a single door: each queued [EdgeDeviceAudits] is
     * processed and saved in its own session and transaction.
     *
     * Synchronized via [DoorState.auditLock] so concurrent drainers and the held credential
     * audit flush never interleave. The lock is held for the entire drain.
     */
    private fun drainAuditUploads(controllerState: GatewayControllerState, doorState: DoorState) {
        val dbFacade = this.dbFacade ?: run {
            logger.warn(controllerState.logPrefix + "No DbFacade available - cannot save audit")
            return
        }
        // Each batch commits in its own transaction, so a failure in one batch leaves earlier ones
        // saved. A failed batch is not put back on the queue.
        synchronized(doorState.auditLock) {
            while (true) {
                val edgeDeviceAudits = doorState.pendingAuditUploads.poll() ?: break
                processOneAuditUpload(
                    dbFacade, controllerState, doorState,
                    edgeDeviceAudits.audits, edgeDeviceAudits.credentialReport
                )
            }
        }
    }

    /**
     * Saves one audit batch for a door in its own session and transaction. Unless [isFlush],
     * acknowledges the batch to the gateway after a successful commit. If [saveAudits] held
     * back a credential audit, schedules its flush. Persistence failure skips the ack, leaves the
     * batch's audits unrecorded and the audit held from the previous upload held.
     */
    private fun processOneAuditUpload(
        dbFacade: DbFacade,
        controllerState: GatewayControllerState,
        doorState: DoorState,
        audits: List<EdgeDeviceAudit>,
        credentialReport: List<CredentialReportEntry>?,
        isFlush: Boolean = false
    ) {
        var session: Session? = null
        // Snapshot of the hold before saveAudits takes it over, kept for restoring if the
        // transaction does not commit.
        val held = doorState.heldCredentialAudit
        val heldReport = doorState.heldCredentialReport
        val savedAuditKeys = mutableListOf<String>()
        try {
            session = dbFacade.openSessionNoCache()
            DbFacade.beginTransactionIfNotActive(session)

            val door = session.get(Door::class.java, doorState.doorUnid)
            if (door == null) {
                logger.warn(doorState.logPrefix + "Door not found in database: unid=${doorState.doorUnid}")
                // A missing door returns before saveAudits, so the previous hold stays in place
                // and nothing is acknowledged.
                return
            }

            // Non-null when a credential audit was held back for pairing with a later upload.
            val heldForNextUpload = saveAudits(door, audits, credentialReport, controllerState, doorState, session, !isFlush, savedAuditKeys)

            DbFacade.flushAndCommit(session)
            // Keys join the shared duplicate set only after the commit, so a rolled-back save
            // never causes a later replay to be skipped.
            controllerState.recordedAudits.addAll(savedAuditKeys)

            // Flush-driven uploads are not acknowledged.
            val linkId = doorState.linkId
            // The acknowledgement follows the commit. If the same batch arrives again, its saved
            // keys in recordedAudits make saveAudits skip it.
            if (!isFlush && linkId != null) acknowledgeAudits(controllerState, linkId)
            // A new hold schedules its flush only after the commit, so the flush never reports an
            // audit whose batch failed.
            if (heldForNextUpload != null) scheduleHeldCredentialAuditFlush(controllerState, doorState)
        } catch (e: Exception) {
            // A failure after the commit, for example while scheduling, leaves saveAudits' new
            // hold in place. A failure before the commit restores the previous hold and report.
            if (session?.transaction?.status != TransactionStatus.COMMITTED) {
                doorState.heldCredentialAudit = held
                doorState.heldCredentialReport = heldReport
            }
            logger.error(controllerState.logPrefix + "Error saving audits: $e", e)
        } finally {
            session?.let { dbFacade.closeSession(it) }
        }
    }

    /**
     * Schedules the flush of a held credential event after 1.5 seconds;
     * [flushHeldCredentialAudit] then reports the credential event on its own.
     * Caller holds [DoorState.auditLock].
     */
    private fun scheduleHeldCredentialAuditFlush(controllerState: GatewayControllerState, doorState: DoorState) {
        // The task handle is stored so that the next saveAudits can cancel it when a new upload
        // arrives first. Without an executor nothing is scheduled and the audit stays held until
        // the next upload.
        doorState.heldCredentialAuditFlushTask = executor?.schedule({
            try {
                flushHeldCredentialAudit(controllerState, doorState)
            } catch (e: Exception) {
                logger.error(doorState.logPrefix + "Error flushing held credential audit: $e", e)
            }
        }, CLOSE_IN_TIME_AUDIT_DELTA_MILLIS + HELD_CREDENTIAL_AUDIT_FLUSH_MARGIN_MILLIS, TimeUnit.MILLISECONDS)
    }

    /**
     * Reports a still-held CREDENTIAL audit on its own, as a flush (not acknowledged).
     * Takes the audit lock: this runs from the scheduler thread and must not
     * interleave with a concurrent drain.
     */
    private fun flushHeldCredentialAudit(controllerState: GatewayControllerState, doorState: DoorState) {
        val dbFacade = this.dbFacade ?: return
        synchronized(doorState.auditLock) {
            // Returns when a newer upload has already taken the hold over.
            val held = doorState.heldCredentialAudit ?: return
            // Cleared before saving so that saveAudits does not prepend the same audit again. The
            // held credential report is left in place, so saveAudits still merges it and can
            // decrypt the audit's credential. isFlush also turns off holding and acknowledgement.
            doorState.heldCredentialAudit = null
            doorState.heldCredentialAuditFlushTask = null
            logger.debug(doorState.logPrefix + "No SUCCESS followed ${held.event}; reporting it on its own")
            processOneAuditUpload(dbFacade, controllerState, doorState, listOf(held), credentialReport = null, isFlush = true)
        }
    }

    /**
     * Sends DELETE /edgeDevices/{linkId}/audits to acknowledge receipt of audits.
     */
    private fun acknowledgeAudits(controllerState: GatewayControllerState, linkId: String) {
        try {
            // The request uses the 32-character serial and a 10-second timeout. Every failure is
            // only logged, and the batch is already committed either way.
            val response = publisher?.sendRequestSync(
                expandSerialToLong(controllerState.serialNumber), "DELETE", "/edgeDevices/$linkId/audits", timeoutMs = 10000L)
            if (response == null) {
                logger.warn(controllerState.logPrefix + "Failed to acknowledge audits for linkId=$linkId: no publisher")
                return
            }
            // Both 200 and 204 count as success.
            if (response.status == "200" || response.status == "204") {
                logger.debug(controllerState.logPrefix + "Acknowledged audits for linkId=$linkId")
            } else {
                logger.warn(controllerState.logPrefix + "Failed to acknowledge audits for linkId=$linkId: status=${response.status}")
            }
        } catch (e: Exception) {
            logger.warn(controllerState.logPrefix + "Unable to acknowledge audits for linkId=$linkId: $e")
        }
    }

    /**
     * Save EdgeDeviceAudit rows as Evt records, looking up Creds by user-id
     * where possible and decrypting RC credential-report bits for a more
     * specific Cred match.
     *
     * @param allowHold a trailing credential-category audit whose paired
     *   SUCCESS may not yet have arrived is withheld from the write and
     *   returned to the caller.
     * @param savedAuditKeys gets the key of each audit saved, for the caller to record once the save commits
     * @return the EdgeDeviceAudit withheld for later pairing, or null if none
     */
    private fun saveAudits(
        door: Door,
        uploadedAudits: List<EdgeDeviceAudit>,
        credentialReport: List<CredentialReportEntry>?,
        controllerState: GatewayControllerState,
        doorState: DoorState,
        session: Session,
        allowHold: Boolean,
        savedAuditKeys: MutableList<String>
    ): EdgeDeviceAudit? {
        val logPrefix = Logging.logPrefix(door)

        // Take over any audit and credential report held back from the previous upload.
        val held = doorState.heldCredentialAudit
        val heldReport = doorState.heldCredentialReport
        doorState.heldCredentialAudit = null
        doorState.heldCredentialReport = null
        doorState.heldCredentialAuditFlushTask?.cancel(false)
        doorState.heldCredentialAuditFlushTask = null
        // Prepend the held audit and the held credential report to this upload's.
        val effectiveAudits = if (held != null) listOf(held) + uploadedAudits else uploadedAudits
        val effectiveCredentialReport = if (heldReport != null) heldReport + (credentialReport ?: emptyList()) else credentialReport

        // Resolves user ids in SUCCESS audit data to Cred unids, applying 1 data layout when the
        // setting is absent.
        val userIdTracker = UserIdTracker_SyncState(engageDriverConfig?.numDataLayoutsToApplyWhenUnspecified_NullSafe ?: 1, logPrefix, session, door)
        userIdTracker.open()

        // Door's time zone, used for comparing and converting audit times.
        val tz = getTimeZone(door)
        // The same zone is used for pairing and for converting audit times in each Evt.
        val zone = if (tz != null) DateTimeZone.forID(tz) else DateTimeZone.getDefault()

        // Decrypted credentialReport entries keyed by their time string.
        val decryptedCredentialsByTime = processCredentialReport(effectiveCredentialReport, controllerState, logPrefix)

        // Pair each SUCCESS with the credential-category audit directly before it,
        // if close in time; a paired SUCCESS is not saved on its own.
        val nextSuccessAuditMap = mutableMapOf<EdgeDeviceAudit, EdgeDeviceAudit>()
        val suppressSuccessAudit = mutableSetOf<EdgeDeviceAudit>()
        var lastPushedAudit: EdgeDeviceAudit? = null
        // Example: [CRED_A, SUCCESS] 400 ms apart pair up. [CRED_A, OTHER, SUCCESS] still pairs
        // CRED_A, since only credential audits and SUCCESS change lastPushedAudit. A SUCCESS with
        // no recent credential audit is saved on its own.
        for (audit in effectiveAudits) {
            val code = audit.auditCodeAndData.code
            if (code == AuditCode.SUCCESS) {
                val lastReported = lastPushedAudit
                if (lastReported != null && closeInTime(audit, lastReported, zone)) {
                    nextSuccessAuditMap[lastReported] = audit
                    suppressSuccessAudit.add(audit)
                }
                // Reset after every SUCCESS, paired or not, so one credential audit pairs with at
                // most one SUCCESS.
                lastPushedAudit = null
            } else if (code?.category == AuditCategory.CREDENTIAL) {
                lastPushedAudit = audit
            }
        }
        // Withhold an unpaired credential-category audit that ends the batch:
        // its SUCCESS may be the first audit of the next upload.
        val withheld = if (allowHold && lastPushedAudit === effectiveAudits.lastOrNull()) lastPushedAudit else null

        var evtCount = 0
        var skippedCount = 0

        for (audit in effectiveAudits) {
            if (audit === withheld) continue
            if (audit in suppressSuccessAudit) { skippedCount++; continue }

            // Skip audits already recorded for this controller, keyed by the door's
            // external id, the audit's event and its time.
            val auditKey = "${door.externalId}-${audit.event}-${audit.time?.time ?: "null"}"
            // Checks both committed keys and keys saved earlier in this batch, so an audit
            // repeated within one batch is saved once.
            if (controllerState.recordedAudits.contains(auditKey) || auditKey in savedAuditKeys) {
                logger.debug("$logPrefix Skipping duplicate audit: $auditKey")
                skippedCount++
                continue
            }

            try {
                // The SUCCESS paired with this audit, if any, goes into this audit's Evt.
                val nextAudit = nextSuccessAuditMap[audit]
                val evtBuilder = Domain2AllegionEngage.toEvt(door, audit, nextAudit, zone, true)

                // An audit ignored by config records no key, so a replay is evaluated again.
                if (DbFacade.ignoreBasedOnConfig(evtBuilder, door)) {
                    skippedCount++
                    continue
                }

                // Path 1: match the Cred by the user id in the paired SUCCESS audit's data.
                var credMatched = false
                val nextAuditData = nextAudit?.auditCodeAndData?.data

                // Only a paired audit gets here, with the user id taken from its SUCCESS audit's
                // data.
                if (nextAuditData != null) {
                    val credUnid = userIdTracker.fromUserID(nextAuditData)
                    val cred: Cred? = credUnid?.let {
                        session.get(Cred::class.java, it)
                    }

                    if (cred != null) {
                        // Reject if cred doesn't belong to the door's account
                        if (!DbFacade.accountsMatch(cred, door.account)) {
                            logger.warn("$logPrefix Ignoring Cred not belonging to door's account: ${Logging.toRefString(cred)}")
                        } else {
                            evtBuilder.credAndCredHolder(cred)
                            // data is cleared once a Cred is attached, replacing whatever the
                            // conversion put there.
                            evtBuilder.data(null)
                            credMatched = true
                        }
                    } else if (credUnid != null) {
                        logger.warn("$logPrefix No Cred found with unid: ${credUnid} data: ${nextAuditData}")
                    }
                }

                // Path 1b: otherwise use the decrypted credential bits reported at this
                // audit's time to find the Cred, or record the decoded card fields or raw bits.
                if (!credMatched && decryptedCredentialsByTime.isNotEmpty()) {
                    val auditTimeMs = audit.time?.time
                    // Matches the audit's raw time string against the report entry's time string,
                    // so both must be written identically for the bits to be used.
                    val credBytes = if (auditTimeMs != null) decryptedCredentialsByTime[auditTimeMs] else null
                    if (credBytes != null) {
                        val credLookup = lookupCredFromBits(credBytes, door, session)
                        if (credLookup.cred != null) {
                            evtBuilder.credAndCredHolder(credLookup.cred)
                            if (logger.isDebugEnabled) logger.debug("$logPrefix RC credential matched: ${Logging.toRefString(credLookup.cred)}")
                        } else if (credLookup.credNum != null) {
                            val evtCredRef = EvtCredRef(credLookup.credNum, credLookup.facilityCode, credLookup.issueCode)
                            evtBuilder.evtCredRef(evtCredRef)
                            if (logger.isDebugEnabled) logger.debug("$logPrefix RC credential unknown: credNum=${credLookup.credNum}, fc=${credLookup.facilityCode}")
                        } else if (credLookup.rawBits != null) {
                            // Example: 10 decrypted bytes give an '80 bits: ...' label. Bit
                            // strings of 228 characters or more are cut to their first 228,
                            // followed by '...'.
                            val bits = credBytes.size * 8
                            val dataStr = if (credLookup.rawBits.length < 228)  "${bits} bits: ${credLookup.rawBits}" else "${bits} bits: ${credLookup.rawBits.substring(0, 228)}..."
                            evtBuilder.data(dataStr)
                            if (logger.isDebugEnabled) logger.debug("$logPrefix RC credential could not decode, storing raw bits")
                        }
                    }
                }

                // Saved in the caller's session. processOneAuditUpload commits, so all Evts of the
                // batch commit or roll back together.
                dbFacade?.saveEvt(logPrefix, session, evtBuilder)
                evtCount++

                recordRestorableAlarm(
                    doorState = doorState,
                    evtBuilder = evtBuilder
                )

                // Track the saved audit so a replay of it is skipped; the key is
                // built the same way as for the lookup above.
                savedAuditKeys.add(auditKey)
            } catch (e: UnconvertableDomainObjectException) {
                // Unconvertable audits record no key, so a replay is tried again.
                logger.warn("$logPrefix Unconvertable audit: $audit: $e")
                skippedCount++
            }
        }

        if (withheld != null) {
            // Stores only this upload's report, not the merged one. Merging it in the next upload
            // therefore does not repeat entries that came from an earlier hold.
            doorState.heldCredentialAudit = withheld
            doorState.heldCredentialReport = credentialReport
            logger.debug("$logPrefix Holding ${withheld.event} for the SUCCESS that may be in the next upload")
        }
        logger.info("$logPrefix Saved $evtCount audit(s), skipped $skippedCount")

        return withheld
    }

    /**
     * Decrypt the credentialReport entries with the site key and return the
     * plaintext bytes, with FF padding removed, keyed by each entry's `time` string.
     */
    private fun processCredentialReport(
        credentialReport: List<CredentialReportEntry>?,
        controllerState: GatewayControllerState,
        logPrefix: String
    ): Map<String, ByteArray> {
        if (credentialReport.isNullOrEmpty()) return emptyMap()

        // Uses the key cached on the state by ensureSiteKeyLoaded at connect. A state that never
        // loaded a key decrypts nothing, and its audits then carry no bit-based Cred.
        val siteKey = controllerState.siteKeyBytes
        if (siteKey == null) {
            logger.warn("$logPrefix Cannot decrypt credentialReport: no site key available")
            return emptyMap()
        }

        val out = mutableMapOf<String, ByteArray>()
        for (reportEntry in credentialReport) {
            val credHex = reportEntry.cred
            val timeField = reportEntry.time
            if (credHex.isNullOrBlank() || timeField.isNullOrBlank()) {
                logger.debug("$logPrefix Skipping credentialReport entry with missing cred or time")
                continue
            }

            try {
                val credBytes = Bytes.fromHexString(credHex)
                // Only 16-byte ciphertexts are accepted; any other length skips that entry.
                if (credBytes.size != 16) {
                    logger.warn("$logPrefix Invalid credentialReport cred length: ${credBytes.size} (expected 16)")
                    continue
                }

                val decryptedBytes = AllegionEngageCredentialEncryptor.decrypt(credBytes, siteKey)
                // After padding removal the result may be shorter than 16 bytes, so later bit
                // counts follow its actual length.
                val actualDataBytes = AllegionEngageCredentialEncryptor.removeFFPadding(decryptedBytes)

                if (logger.isDebugEnabled) {
                    logger.debug("$logPrefix Decrypted credentialReport: time=$timeField, cred=${Bytes.toHexString(actualDataBytes)}")
                }

                // Test-only invocation before bit-to-Cred resolution.
                testCredentialCallback?.invoke(timeField, actualDataBytes)

                // A later entry with the same time string replaces an earlier one.
                out[timeField] = actualDataBytes
            } catch (e: Exception) {
                logger.warn("$logPrefix Error decrypting credentialReport entry: $e")
            }
        }

        if (out.isNotEmpty()) logger.info("$logPrefix Processed ${out.size} credentialReport entry(ies)")
        return out
    }

    /**
     * Find the Cred for decrypted credential bits by card number, narrowing
     * by facility and issue code when several Creds match.
     *
     * The bits in each byte are reversed first to get the bit order of the
     * data layouts. Without a Cred match, the result carries the decoded card
     * fields, or the raw bit string if no format decodes the bits.
     */
    private fun lookupCredFromBits(credData: ByteArray, door: Door, session: Session): CredLookupResult {
        if (credData.isEmpty()) return CredLookupResult()
        val logPrefix = Logging.logPrefix(door)
        val bits = credData.size * 8

        if (logger.isDebugEnabled) {
            logger.debug("$logPrefix lookupCredFromBits: data=${Bytes.toHexString(credData)} (${bits} bits)")
        }

        // Reverse each byte's bits
        val normalizedData = ByteArray(credData.size)
        // Example: 0x01 becomes 0x80 and 0x0C becomes 0x30.
        for (idx in credData.indices) {
            normalizedData[idx] = reverseBitsInByte(credData[idx])
        }

        if (logger.isDebugEnabled) {
            logger.debug("$logPrefix lookupCredFromBits: normalized=${Bytes.toHexString(normalizedData)}")
        }
        // Raw bit string, returned when no format decodes the bits.
        val rawBits = BitBuffer(normalizedData, bits).toBinaryString()

        val accountUnid = door.account?.unid

        // Get the account's data layouts from the database for bit parsing.
        val dataLayouts = DbFacade.addAccountCriteria(accountUnid, session.createCriteria(DataLayout::class.java)).list() as List<DataLayout>

        // Try to decode the bit stream with any enabled binary-format layout.
        var decodedRead: DecodedRead? = null
        // The first enabled BASIC binary layout that fits and decodes wins; a layout that throws
        // while decoding is skipped. Order is whatever enabledDataLayouts returns.
        for (dataLayout in DbFacade.enabledDataLayouts(dataLayouts)) {
            // Only basic layouts are tried.
            if (dataLayout.layoutType != DataLayoutType.BASIC) {
                continue
            }

            val format = (ObjectModel.proxySafeCast(dataLayout, BasicDataLayout::class.java))?.dataFormat as? BinaryFormat ?: continue

            val formatBits = format.maxBits
            // Example: with 80 bits available, a 26-bit format is decoded from a 26-bit buffer
            // over the data, while a 128-bit format is skipped.
            if (formatBits > bits) {
                // Not enough bits to fill this format.
                // Better to skip this layout and try a shorter one or the raw bits.
                continue
            }

            try {
                val bitBuffer = BitBuffer(normalizedData, formatBits)
                val formatter = DataFormatter.forDataFormat(format, false)
                decodedRead = formatter.decode(bitBuffer)

                if (logger.isDebugEnabled) {
                    logger.debug("$logPrefix lookupCredFromBits: decoded with format ${format.name} (${formatBits} bits)")
                }
                break
            } catch (e: Exception) {
                if (logger.isDebugEnabled) {
                    logger.debug("$logPrefix lookupCredFromBits: failed to decode with format ${format.name}: $e")
                }
            }
        }

        if (decodedRead == null) {
            if (logger.isDebugEnabled) {
                logger.debug("$logPrefix lookupCredFromBits: could not decode with any format")
            }
            return CredLookupResult(rawBits = rawBits)
        }

        // Extract credNum, facility code and issue code
        val fields = DoorAccessTransaction.extractDecodedReadFields_Tuple(decodedRead)
        val credNum = fields.credNum
        // A format that decodes without a card number counts as undecoded, and the raw bits are
        // returned.
        if (credNum == null) {
            return CredLookupResult(rawBits = rawBits)
        }

        if (logger.isDebugEnabled) {
            logger.debug("$logPrefix lookupCredFromBits: decoded credNum=$credNum, facilityCode=${fields.facilityCode}, issueCode=${fields.issueCode}")
        }

        // Find Creds by exact cred number.
        val creds = findCredsByCredNum(session, credNum, accountUnid)

        if (creds.isEmpty()) {
            if (logger.isDebugEnabled) {
                logger.debug("$logPrefix lookupCredFromBits: no Cred found for credNum=$credNum")
            }
            return CredLookupResult(credNum = credNum, facilityCode = fields.facilityCode, issueCode = fields.issueCode)
        }

        // If we have multiple matches, try to narrow by facility and issue code
        if (creds.size > 1) {
            if (logger.isDebugEnabled) {
                logger.debug("$logPrefix lookupCredFromBits: ${creds.size} Creds found for credNum=$credNum, checking facility/issue codes")
            }
            for (cred in creds) {
                val credFacilityCode = DbFacade.getFacilityCode(cred)
                val credIssueCode = DbFacade.getIssueCode(cred)

                val facilityMatches = (fields.facilityCode == null || credFacilityCode == null || fields.facilityCode == credFacilityCode)
                val issueMatches = (fields.issueCode == null || credIssueCode == null || fields.issueCode == credIssueCode)

                if (facilityMatches && issueMatches) {
                    if (logger.isDebugEnabled) {
                        logger.debug("$logPrefix lookupCredFromBits: matched Cred ${Logging.toRefString(cred)} by facility/issue code")
                    }
                    return CredLookupResult(cred = cred)
                }
            }
            // No exact match by facility/issue code, return first match anyway
        }

        // Return the first match
        val result = creds[0]
        if (logger.isDebugEnabled && creds.size > 1) {
            logger.debug("$logPrefix lookupCredFromBits: returning first of ${creds.size} Creds: ${Logging.toRefString(result)}")
        }
        return CredLookupResult(cred = result)
    }

    /**
     * Find credentials by card number, optionally restricted to one account.
     *
     * If accountUnid is null, credentials from all accounts are returned.
     *
     * @param session Hibernate session for database queries
     * @param credNum The encoded credential number
     * @param accountUnid The unique identifier of the account, or null to search all accounts
     * @return List of matching credentials
     */
    private fun findCredsByCredNum(session: Session, credNum: BigInteger, accountUnid: Int?): List<Cred> {
        val credSearch = session.createCriteria(Cred::class.java)
        DbFacade.credNumCriteria(credSearch, credNum)
        // Without an account, Creds from every account with this number are candidates.
        accountUnid?.let {
            credSearch.add(org.hibernate.criterion.Restrictions.eq("account.unid", it))
        }
        return credSearch.list() as List<Cred>
    }

    private fun reverseBitsInByte(b: Byte): Byte {
        var result = 0
        for (i in 0 until 8) {
            // Bit i of the input moves to bit 7 - i. toInt sign-extends negative bytes, but only
            // the low 8 bits are tested, so the result is unaffected.
            val bit = (b.toInt() and (1 shl i)) != 0
            if (bit) result = result or (1 shl (7 - i))
        }
        return result.toByte()
    }

    //region Gateway Device Info

    /**
     * Query gateway device info and update database.
     *
     * Uses the publisher to send GET /gateway/deviceInfo.
     *
     * @param connection The gateway connection (for serial number)
     * @param controllerState The gateway controller state
     */
    private fun queryGatewayDeviceInfo(connection: GatewayConnection, controllerState: GatewayControllerState) {
        logger.debug("${controllerState.logPrefix}Querying gateway device info")

        val publisher = this.publisher ?: return

        // Send GET /gateway/deviceInfo request
        val response = publisher.sendRequestSync(
            connection.serialNumber,
            "GET",
            "/gateway/deviceInfo",
            timeoutMs = REQUEST_TIMEOUT_MS
        )

        // Only 200 is accepted; the cached metadata and the database then keep their previous
        // values.
        if (response.status != "200") {
            logger.warn("${controllerState.logPrefix}Gateway device info query failed: status=${response.status}")
            return
        }

        logger.debug("${controllerState.logPrefix}Gateway device info response: ${response.messageBody}")

        // Parse the response
        if (response.messageBody.isNullOrBlank()) {
            logger.warn("${controllerState.logPrefix}Empty gateway device info response body")
            return
        }

        val gson = AllegionEngageJsonApi.buildGson()
        val deviceInfoContainer: GatewayDeviceInfoContainer
        try {
            deviceInfoContainer = gson.fromJson(response.messageBody, GatewayDeviceInfoContainer::class.java)
        } catch (e: Exception) {
            logger.error("${controllerState.logPrefix}Error parsing gateway device info: ${e}", e)
            return
        }

        // Extract gateway device info
        val gatewayInfo = deviceInfoContainer.gatewayDeviceInfo
        if (gatewayInfo == null) {
            logger.warn("${controllerState.logPrefix}No gatewayDeviceInfo in response")
            return
        }

        // Extract firmware version, MAC address, hardware version, gateway name, and model from GatewayDeviceInfo
        val firmwareVersion = gatewayInfo.firmwareVersions?.main
        val macAddress = gatewayInfo.firmwareVersions?.macAddress
        val hardwareVersion = gatewayInfo.gatewayParameters?.hwVersion
        val gatewayName = gatewayInfo.gatewayParameters?.deviceName  // Gateway's friendly name
        val modelNumber = gatewayInfo.gatewayParameters?.model?.toString()

        logger.info("${controllerState.logPrefix}Gateway info: firmware=$firmwareVersion, mac=$macAddress, hw=$hardwareVersion, name=$gatewayName, model=$modelNumber")

        // Store gateway metadata
        controllerState.firmwareVersion = firmwareVersion
        controllerState.macAddress = macAddress

        // Store gateway features for optional capability checks (e.g., lock firmware upgrade)
        controllerState.gatewayFeatures = gatewayInfo.gatewayFeatureList

        // Persist firmware version, MAC address and hardware version to the controller's state
        val dbFacade = this.dbFacade
        if (dbFacade == null) {
            logger.warn("${controllerState.logPrefix}No DbFacade available - skipping device info report")
            return
        }

        var session: Session? = null
        try {
            session = dbFacade.openSessionNoCache()
            DbFacade.beginTransactionIfNotActive(session)

            // Look up the controller
            val controller = session.get(Controller::class.java, controllerState.controllerUnid)
            if (controller == null) {
                logGatewayControllerNotFound(controllerState, false)
                return
            }

            // Three aspects are written in one call and committed together.
            dbFacade.changeDevAspectState(controllerState.logPrefix, session, controller,
                DataDelta(DevAspect.SOFTWARE_VERSION, firmwareVersion),
                DataDelta(DevAspect.MAC_ADDRESS, macAddress),
                DataDelta(DevAspect.HARDWARE_VERSION, hardwareVersion)
            )

            // Cache any edgeDeviceFwUrls entries that are present in the deviceInfo response
            controllerState.lastEdgeDeviceFwUrls = gatewayInfo.edgeDeviceFwUrls

            DbFacade.flushAndCommit(session)

            logger.info("${controllerState.logPrefix}Reported gateway device info to database")

        } catch (e: Exception) {
            logger.error("${controllerState.logPrefix}Error reporting gateway device info: ${e}", e)
        } finally {
            session?.let { dbFacade.closeSession(it) }
        }
    }

    /**
     * Record the lock firmware versions reported in the cached edgeDeviceFwUrls entries.
     * For each extendedStatus entry whose linkId matches a known door, the reported
     * firmwareVersion is stored as that door's software version.
     *
     * @param controllerState The gateway controller state (for cached entries and linkId resolution)
     */
    private fun applyCachedEdgeDeviceFirmwareObservations(controllerState: GatewayControllerState) {
        val cachedUrls = controllerState.lastEdgeDeviceFwUrls ?: return
        if (cachedUrls.isEmpty()) return

        val dbFacade = this.dbFacade ?: return
        var session: Session? = null
        try {
            session = dbFacade.openSessionNoCache()
            DbFacade.beginTransactionIfNotActive(session)

            // Example: an extendedStatus entry with link 'dev00003' and firmware '1.2' writes
            // '1.2' as that door's SOFTWARE_VERSION. Entries missing either field, or naming an
            // unknown link, are skipped, and all writes commit together.
            for (extUpdate in cachedUrls) {
                val statuses = extUpdate.extendedStatus ?: continue
                for (status in statuses) {
                    val linkId = status.linkId ?: continue
                    val firmwareVersion = status.firmwareVersion ?: continue
                    val doorState = controllerState.getDoorStateByLinkId(linkId)
                    if (doorState == null) {
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}Ignoring extendedStatus for unknown linkId=$linkId")
                        }
                        continue
                    }
                    val door = session.get(Door::class.java, doorState.doorUnid) ?: continue
                    dbFacade.changeDevAspectState(doorState.logPrefix, session, door,
                        DataDelta(DevAspect.SOFTWARE_VERSION, firmwareVersion))
                    logger.info("${doorState.logPrefix}Recorded firmware version from gateway extendedStatus: $firmwareVersion (linkId=$linkId, fwUpdateStatus=${status.firmwareUpdateStatus})")
                }
            }

            DbFacade.flushAndCommit(session)
        } catch (e: Exception) {
            logger.error("${controllerState.logPrefix}Error applying edgeDeviceFwUrls extendedStatus observations: ${e}", e)
        } finally {
            session?.let { dbFacade.closeSession(it) }
        }
    }

    /**
     * Build the gateway's edgeDeviceFwUrls payload from the gateway's doors and PUT it to
     * /gateway/config. Skipped when the gateway does not advertise lock firmware upgrade
     * support or when no doors need an update.
     */
    private fun pushPendingLockFirmwareUrls(
        connection: GatewayConnection,
        controllerState: GatewayControllerState,
        providedSession: Session? = null
    ) {
        // A null feature list, because device info was not queried yet or failed, counts as
        // unsupported.
        if (controllerState.gatewayFeatures?.contains(GatewayFeature.LOCK_FIRMWARE_UPGRADE) != true) {
            if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}Gateway does not advertise lockFwUpgrade; skipping lock firmware push")
            }
            return
        }
        val dbFacade = this.dbFacade ?: return

        // Reuse the caller's session when present; otherwise open a fresh session.
        // Only close sessions we opened ourselves.
        val ownsSession = providedSession == null
        var session: Session? = providedSession
        // Exceptions while building the payload propagate to the caller; only the send below is
        // caught. In the connect sequence such an exception also skips the lock clock sync that
        // follows.
        val edgeDeviceFwUrls = try {
            if (session == null) session = dbFacade.openSessionNoCache()
            val doors = ArrayList<Door>()
            for (doorState in controllerState.getDoorStatesCopy()) {
                // Doors missing from the database are left out of the payload.
                val door = session.get(Door::class.java, doorState.doorUnid)
                if (door != null) doors += door
            }
            val driverConfig = daemonGlobals?.daemonConfig?.allegionEngageDriverConfig
            Domain2AllegionEngage.toEdgeDeviceFirmwareUrls(doors, driverConfig, true)
        } finally {
            if (ownsSession) session?.let { dbFacade.closeSession(it) }
        }
        if (edgeDeviceFwUrls.isEmpty()) {
            if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}No pending lock firmware updates to push")
            }
            return
        }

        // Gateway config payload carrying only the edgeDeviceFirmwareUrls
        val gatewayConfig = GatewayConfig().apply {
            // Only edgeDeviceFirmwareUrls is set in this payload.
            this.edgeDeviceFirmwareUrls = edgeDeviceFwUrls
        }
        val requestBody = GatewayConfigContainer().apply { this.gatewayConfig = gatewayConfig }
        val gson = AllegionEngageJsonApi.buildGson()
        val requestBodyJson = gson.toJson(requestBody)

        logger.info("${controllerState.logPrefix}Pushing lock firmware URLs to gateway: ${edgeDeviceFwUrls.size} entries")
        if (logger.isDebugEnabled) {
            logger.debug("${controllerState.logPrefix}edgeDeviceFwUrls payload: $requestBodyJson")
        }

        try {
            val response = publisher?.sendRequestSync(
                serialNumber = connection.serialNumber,
                method = "PUT",
                path = "/gateway/config",
                body = requestBodyJson,
                timeoutMs = REQUEST_TIMEOUT_MS
            )
            if (response == null) {
                logger.error("${controllerState.logPrefix}No response from lock firmware PUT")
                return
            }
            // Both 200 and 204 count as success; any other status is logged with its body.
            if (response.status != "200" && response.status != "204") {
                logger.error("${controllerState.logPrefix}Lock firmware PUT failed: status=${response.status} body=${response.messageBody}")
            } else {
                logger.info("${controllerState.logPrefix}Lock firmware URLs accepted by gateway")
            }
        } catch (e: Exception) {
            if(isCommonException(e)) {
                logger.info("${controllerState.logPrefix}Unable to push lock firmware URLs: $e")
            }else{
                logger.error("${controllerState.logPrefix}Unable to push lock firmware URLs: $e", e)
            }
        }
    }

    //endregion

    //region Time Sync Scheduling

    /**
     * Schedule periodic time synchronization for the gateway.
     *
     * @param connection The gateway connection info
     * @param controllerState The gateway controller state
     */
    private fun scheduleGatewayTimeSync(connection: GatewayConnection, controllerState: GatewayControllerState) {
        // Defaults to 60 minutes. The first run comes one interval after connect, since connect
        // already synced the clock once.
        val syncIntervalMinutes = config?.getGatewayTimeSyncIntervalMinutes_NullSafe() ?: DEFAULT_GATEWAY_TIME_SYNC_INTERVAL_MINUTES

        // If interval is 0 or negative, disable periodic sync but log that it's disabled
        if (syncIntervalMinutes <= 0) {
            logger.info("${controllerState.logPrefix}Periodic gateway time sync disabled (gatewayTimeSyncIntervalMinutes=$syncIntervalMinutes); time is synced on connect only")
            return
        }

        logger.info("${controllerState.logPrefix}Scheduling gateway RTC re-sync every $syncIntervalMinutes minutes")

        // Cancel any existing scheduled task
        controllerState.timeSyncTask?.cancel(false)

        // The task keeps its connection object. A disconnected state skips runs until the
        // disconnect handler cancels the task.
        controllerState.timeSyncTask = executor?.scheduleAtFixedRate({
            try {
                if (!controllerState.connected) {
                    logger.debug("${controllerState.logPrefix}Gateway disconnected, skipping time sync")
                    return@scheduleAtFixedRate
                }

                syncGatewayTime(connection, controllerState)

            } catch (e: Exception) {
                if(isCommonException(e)) {
                    logger.info("${controllerState.logPrefix}Unable to complete gateway time sync: $e")
                }else{
                    logger.error("${controllerState.logPrefix}Unable to complete gateway time sync: $e", e)
                }
            }
        }, syncIntervalMinutes.toLong(), syncIntervalMinutes.toLong(), TimeUnit.MINUTES)
    }

    /**
     * Schedule periodic lock clock synchronization.
     *
     * Default interval is 24 hours; disable with lockTimeSyncIntervalMinutes=0.
     *
     * @param connection The gateway connection info
     * @param controllerState The gateway controller state
     */
    private fun scheduleLockTimeSync(connection: GatewayConnection, controllerState: GatewayControllerState) {
        // Defaults to 1440 minutes, with the first run a full interval after connect, which
        // already pushed the lock clocks once.
        val syncIntervalMinutes = config?.getLockTimeSyncIntervalMinutes_NullSafe()
            ?: DEFAULT_LOCK_TIME_SYNC_INTERVAL_MINUTES
        if (syncIntervalMinutes <= 0) {
            logger.info("${controllerState.logPrefix}Periodic lock clock sync disabled (lockTimeSyncIntervalMinutes=$syncIntervalMinutes)")
            return
        }
        logger.info("${controllerState.logPrefix}Scheduling lock clock sync every $syncIntervalMinutes minutes")
        controllerState.lockTimeSyncTask?.cancel(false)
        controllerState.lockTimeSyncTask = executor?.scheduleAtFixedRate({
            try {
                if (!controllerState.connected) {
                    logger.debug("${controllerState.logPrefix}Gateway disconnected, skipping lock clock sync")
                    return@scheduleAtFixedRate
                }
                syncLockTimes(connection, controllerState)
            } catch (e: Exception) {
                if (isCommonException(e)) {
                    logger.info("${controllerState.logPrefix}Unable to complete lock clock sync: $e")
                } else {
                    logger.error("${controllerState.logPrefix}Unable to complete lock clock sync: $e", e)
                }
            }
        }, syncIntervalMinutes.toLong(), syncIntervalMinutes.toLong(), TimeUnit.MINUTES)
    }

    //endregion

    // ==================== LOCK TIME SYNC METHODS ====================

    /**
     * Syncs edge device clocks for all linked doors.
     * Pushes current server time to each edge device via the gateway config API.
     *
     * @param onlyIfDue if true, only sync doors whose last sync exceeds [AllegionEngageWebSocketDriverConfig.getLockTimeSyncIntervalMinutes_NullSafe]
     */
    private fun syncLockTimes(connection: GatewayConnection, controllerState: GatewayControllerState, onlyIfDue: Boolean = false) {
        // Example: 1440 minutes gives 86 400 000 ms. A zero or negative configured interval makes
        // every due check pass.
        val intervalMs = TimeUnit.MINUTES.toMillis((config?.getLockTimeSyncIntervalMinutes_NullSafe() ?: DEFAULT_LOCK_TIME_SYNC_INTERVAL_MINUTES).toLong())

        for (doorState in controllerState.getDoorStatesCopy()) {
            // Checked before each door, so a stop or disconnect ends the loop between pushes.
            if (stopping || !controllerState.connected) return

            val linkId = doorState.linkId ?: continue

            // A door never synced (0) is always due. Both callers in this class leave onlyIfDue
            // false.
            if (onlyIfDue && doorState.lastLockTimeSyncMillis != 0L) {
                val elapsed = System.currentTimeMillis() - doorState.lastLockTimeSyncMillis
                if (elapsed < intervalMs) {
                    logger.debug(doorState.logPrefix + "Skipping lock clock sync - last synced ${elapsed / 60000} minutes ago")
                    continue
                }
            }

            // Doors whose online state is unknown (null) are skipped as well.
            if (doorState.online != true) {
                logger.debug(doorState.logPrefix + "Skipping lock clock sync - edge device is not connected to the gateway")
                continue
            }

            pushLockTime(connection, controllerState, doorState, linkId)
        }
    }

    /**
     * Pushes the current server time to a single edge device via the gateway config API.
     */
    private fun pushLockTime(connection: GatewayConnection, controllerState: GatewayControllerState, doorState: DoorState, linkId: String) {
        // Resolve the time zone of the door; falls back to the server default
        // if it can't be resolved.
        var doorTimeZone: DateTimeZone? = null
        val facade = dbFacade
        if (facade != null) {
            // The session is opened outside the try, so a failure to open it propagates to the
            // caller's loop.
            val session = facade.openSessionNoCache()
            try {
                val door = session.get(Door::class.java, doorState.doorUnid)
                if (door != null) {
                    // Uses the converter's time zone lookup, not the companion getTimeZone used
                    // for audits.
                    val tzId = Domain2AllegionEngage.getTimeZone(door)
                    if (tzId != null) {
                        doorTimeZone = DateTimeZone.forID(tzId)
                    }
                }
            } catch (e: Exception) {
                logger.warn(doorState.logPrefix + "Unable to resolve time zone for lock clock sync, falling back to server default: $e")
            } finally {
                facade.closeSession(session)
            }
        }
        val timeZone = doorTimeZone ?: DateTimeZone.getDefault()

        // Build ConfigRequest with current server time using EngageDateTime for local format
        val rtcTime = DateTime.now(timeZone)

        val config = Config()
        config.rtcTime = EngageDateTime(rtcTime.toDate(), true, timeZone)

        val configRequest = ConfigRequest()
        configRequest.config = config

        val gson = AllegionEngageJsonApi.buildGson()
        val messageBody = gson.toJson(configRequest)

        logger.info(doorState.logPrefix + "Syncing lock clock to: ${config.rtcTime}")

        // PUT config updates via the publisher
        val response = publisher?.sendRequestSync(
            connection.serialNumber,
            "PUT",
            "/edgeDevices/$linkId/config",
            messageBody,
            REQUEST_TIMEOUT_MS,
        )
        if (response == null) {
            logger.warn(doorState.logPrefix + "No response from lock clock sync")
        } else if (response.status != "200" && response.status != "202") {
            logConfigPushFailure(doorState, response)
        } else {
            // Only an accepted push (200 or 202) updates the timestamp that the due check reads.
            doorState.lastLockTimeSyncMillis = System.currentTimeMillis()
            logger.info(doorState.logPrefix + "Lock clock sync accepted by gateway (status=${response.status})")
        }
    }

    // ==================== GATEWAY TIME SYNC METHODS ====================

    /**
     * Syncs the gateway's RTC time with the server's current time.
     * First queries the gateway's current time to calculate drift, then pushes the corrected time.
     */
    private fun syncGatewayTime(connection: GatewayConnection, controllerState: GatewayControllerState) {
        val gson = AllegionEngageJsonApi.buildGson()
        val timeZone = getControllerTimeZone(controllerState)

        // 1. Query gateway's current time to calculate drift
        val gatewayCurrentTime = queryGatewayTime(connection, controllerState, gson, timeZone)

        // 2. Get server's time as DateTime for calculations and EngageDateTime for JSON
        val serverNow = DateTime.now(timeZone)

        // 3. Calculate and log drift
        if (gatewayCurrentTime != null) {
            // Example: server 10:05:30 and gateway 10:04:00 give driftMs 90 000, logged as 1m 30s
            // behind. A negative drift reads 'ahead'.
            val driftMs = serverNow.millis - gatewayCurrentTime.millis
            val driftSeconds = driftMs / 1000
            val driftMinutes = driftSeconds / 60
            val direction = if (driftSeconds >= 0) "behind" else "ahead"
            val absDriftSeconds = Math.abs(driftSeconds)
            val absDriftMinutes = Math.abs(driftMinutes)

            if (absDriftMinutes >= 1) {
                logger.info(controllerState.logPrefix + "Gateway time drift: ${absDriftMinutes}m ${absDriftSeconds % 60}s $direction server time")
            } else {
                logger.info(controllerState.logPrefix + "Gateway time drift: ${absDriftSeconds}s $direction server time")
            }
        }

        // 4. Push corrected server time wrapped in a GatewayConfigContainer
        // Use EngageDateTime for local time format in JSON
        val generalConfig = GatewayConfigGeneral()
        // Pushes the serverNow captured above, as local time in the controller's zone.
        generalConfig.rtcTime = EngageDateTime(serverNow.toDate(), true, timeZone)

        val gatewayConfig = GatewayConfig()
        gatewayConfig.generalGatewayConfig = generalConfig

        val configContainer = GatewayConfigContainer()
        configContainer.gatewayConfig = gatewayConfig

        val messageBody = gson.toJson(configContainer)
        logger.info(controllerState.logPrefix + "Syncing gateway RTC time to: ${generalConfig.rtcTime}")

        // Send the gateway config update via the publisher
        val response = publisher?.sendRequestSync(
            connection.serialNumber,
            "PUT",
            "/gateway/config",
            messageBody,
            REQUEST_TIMEOUT_MS,
        )
        if (response == null) {
            logger.warn(controllerState.logPrefix + "No response from gateway time sync")
        } else if (response.status != "200" && response.status != "204") {
            logger.warn(controllerState.logPrefix + "Gateway time sync failed: status=${response.status}, body=${response.messageBody}")
        } else {
            logger.info(controllerState.logPrefix + "Gateway RTC time synced successfully")
        }
    }

    /**
     * Queries the gateway's current RTC time.
     * @return DateTime if successful, null if the query failed
     */
    private fun queryGatewayTime(connection: GatewayConnection, controllerState: GatewayControllerState, gson: Gson, timeZone: DateTimeZone): DateTime? {
        val response = publisher?.sendRequestSync(
            connection.serialNumber,
            "GET",
            "/gateway/time",
            timeoutMs = REQUEST_TIMEOUT_MS,
        )
        if (response == null) {
            logger.warn(controllerState.logPrefix + "No response from gateway time query")
            return null
        }
        if (response.status != "200") {
            logger.warn(controllerState.logPrefix + "Gateway time query failed: status=${response.status}")
            return null
        }
        if (response.messageBody.isNullOrBlank()) {
            logger.warn(controllerState.logPrefix + "Empty gateway time response body")
            return null
        }
        return try {
            val timeResult = gson.fromJson(response.messageBody, GatewayTimeResult::class.java)
            val rtcTime = timeResult?.gatewayTime?.rtcTime
            if (rtcTime != null) {
                logger.debug(controllerState.logPrefix + "Gateway current time: ${rtcTime.time}")
                // Interpreted in the controller's zone, the same zone used for serverNow, so both
                // sides of the drift compare in one zone.
                rtcTime.getTime(timeZone)
            } else {
                logger.warn(controllerState.logPrefix + "Gateway time response missing rtcTime")
                null
            }
        } catch (e: Exception) {
            logger.warn(controllerState.logPrefix + "Error parsing gateway time: $e")
            null
        }
    }

    /**
     * Gets the timezone for a controller from the database.
     * Falls back to server default timezone if not found.
     */
    private fun getControllerTimeZone(controllerState: GatewayControllerState): DateTimeZone {
        val facade = dbFacade ?: return DateTimeZone.getDefault()
        var session: Session? = null
        return try {
            session = facade.openSessionNoCache()
            val controller = session.get(Controller::class.java, controllerState.controllerUnid)
            if (controller != null) {
                // The JVM default id is passed as fallback. An unknown id makes forID throw, and
                // the catch turns that into the default zone.
                val tzId = DbFacade.getTimeZone(controller, DateTimeZone.getDefault().id)
                DateTimeZone.forID(tzId)
            } else {
                DateTimeZone.getDefault()
            }
        } catch (e: Exception) {
            logger.warn(controllerState.logPrefix + "Error getting controller timezone: $e")
            DateTimeZone.getDefault()
        } finally {
            session?.let { facade.closeSession(it) }
        }
    }

    // ==================== LINK LIST METHODS ====================

    /**
     * Queries the list of edge devices linked to the gateway and maps them to doors.
     */
    private fun queryLinkList(connection: GatewayConnection, controllerState: GatewayControllerState) {
        logger.debug(controllerState.logPrefix + "Querying link list")

        val response = publisher?.sendRequestSync(
            connection.serialNumber,
            "GET",
            "/edgeDevices/linkList",
            timeoutMs = REQUEST_TIMEOUT_MS,
        ) ?: return

        if (response.status != "200") {
            logger.warn(controllerState.logPrefix + "Link list query failed: status=${response.status}")
            return
        }

        logger.info(controllerState.logPrefix + "Link list response: ${response.messageBody}")

        if (response.messageBody.isNullOrBlank()) {
            logger.warn(controllerState.logPrefix + "Empty link list response body")
            return
        }

        val gson = AllegionEngageJsonApi.buildGson()
        val linkListResult = try {
            gson.fromJson(response.messageBody, EdgeDeviceLinkListResult::class.java)
        } catch (e: Exception) {
            logger.error(controllerState.logPrefix + "Error parsing link list response: $e", e)
            return
        }

        // An empty list returns before re-parenting, lock status and door sync, so no doors are
        // moved or synced.
        if (linkListResult.linkList.isNullOrEmpty()) {
            logger.info(controllerState.logPrefix + "No linked devices in link list")
            return
        }

        logger.info(controllerState.logPrefix + "Found ${linkListResult.linkList.size} linked device(s)")

        // Map link list to doors by externalId (deviceId)
        for (link in linkListResult.linkList) {
            val deviceId = link.deviceId
            if (deviceId.isNullOrBlank()) {
                logger.warn(controllerState.logPrefix + "Linked device has no deviceId: $link")
                continue
            }

            // An unknown device id tries to adopt the door from the database into this gateway.
            var doorState = controllerState.getDoorStateByExternalId(deviceId)
            if (doorState == null) {
                // No door known for this deviceId; try to re-attach one of this controller's doors.
                doorState = tryReparentDoor(controllerState, deviceId)
                if (doorState == null) {
                    logger.debug(controllerState.logPrefix + "No door found for deviceId=${link.deviceId}")
                    continue
                }
            }

            // Store the linkId for this door
            val oldLinkId = doorState.linkId
            // Overwrites linkId on every query, with null too if the gateway omits it. pollStatus,
            // by contrast, only sets it when it is unset.
            doorState.linkId = link.linkId
            // online is true only for CONNECTED, the same mapping as in pollStatus.
            doorState.online = link.linkCommStatus == LinkCommStatus.CONNECTED
            doorState.macAddress = link.macAddr

            // Set status fields from link list
            doorState.signalQuality = when (link.signalQuality) {
                SignalQuality.LOW -> 33.0
                SignalQuality.MED -> 66.0
                SignalQuality.HIGH -> 100.0
                else -> null
            }
            if (link.batteryVoltages?.main != null) {
                try {
                    doorState.batteryVoltage = link.batteryVoltages.main!!.toDouble()
                } catch (e: Exception) {
                    logger.trace("Error parsing battery voltage: $e")
                }
            }

            if (oldLinkId != link.linkId) {
                logger.info(doorState.logPrefix + "Mapped deviceId=${link.deviceId} to linkId=${link.linkId} (was: $oldLinkId)")
            }
            logger.debug(doorState.logPrefix + "linkCommStatus=${link.linkCommStatus}, online=${doorState.online}, signal=${doorState.signalQuality}, battery=${doorState.batteryVoltage}")
        }

        // Handle controller doors that are missing from this link list
        reparentMissingDoors(controllerState, linkListResult)

        // Query actual lock status from each linked door
        queryLockStatusAndReportState(connection, controllerState, linkListResult)

        // Flag the config cache for a rebuild, then sync all doors
        controllerState.configStale.set(true)
        syncAllDoors(connection, controllerState)
    }

    private fun tryReparentDoor(controllerState: GatewayControllerState, externalId: String): DoorState? {
        val dbFacade = dbFacade ?: return null
        var session: Session? = null
        try {
            session = dbFacade.openSessionNoCache()

            val lowercaseExternalId = externalId.lowercase()
            // Looks the door up anywhere in the database by lower-cased external id; a matching
            // Dev that is not a Door ends the attempt.
            val existingDoor = DbFacade.findDevByExternalId(session, lowercaseExternalId, DevPlatform.ALLEGION_ENGAGE, DevType.DOOR) as? Door
                    ?: run {
                        logger.debug("${controllerState.logPrefix}No door found in database for externalId=$externalId")
                        return null
                    }

            val currentParent = existingDoor.physicalParent
            // A door already under this gateway only needs a DoorState; the database is not
            // changed.
            if (currentParent?.unid == controllerState.controllerUnid) {
                logger.info("${controllerState.logPrefix}Door ${DoorRef(existingDoor)} already under this gateway, creating DoorState")
                return createAndAddDoorState(controllerState, existingDoor)
            }

            val gatewayController = session.get(Controller::class.java, controllerState.controllerUnid) ?: run {
                logGatewayControllerNotFound(controllerState, true)
                return null
            }

            val oldParentRef = currentParent?.let { DevRef(it) }

            if (currentParent != null) {
                // Both sides of the parent/child relationship are updated, so the in-session
                // collections agree with the new parent.
                currentParent.physicalChildren?.remove(existingDoor)
            }
            existingDoor.physicalParent = gatewayController
            gatewayController.physicalChildren.add(existingDoor)

            // Dev actions are turned on once the door sits under a gateway;
            // tryReparentDoorToIntegrationController turns them off again.
            if (existingDoor.doorConfig?.devActionsDisabled == true) {
                existingDoor.doorConfig.devActionsDisabled = false
                logger.info("${controllerState.logPrefix}Enabled dev actions for door ${DoorRef(existingDoor)} (now under gateway)")
            }

            if (existingDoor.doorConfig?.ignoreParentEmergencyStaticStateLocked == true) {
                existingDoor.doorConfig.ignoreParentEmergencyStaticStateLocked = false
                logger.info("${controllerState.logPrefix}Door ${DoorRef(existingDoor)} now follows parent-scope lockdown (now under gateway)")
            }

            // The move, the dev action flag and the lockdown flag commit in one transaction.
            DbFacade.beginTransactionIfNotActive(session)
            session.update(existingDoor)
            DbFacade.flushAndCommit(session)

            logger.info("${controllerState.logPrefix}Re-parented door ${DoorRef(existingDoor)} from $oldParentRef to gateway ${ControllerRef(gatewayController)}")

            // The DoorState is added only after the commit, so a failed move leaves the gateway
            // state unchanged and the next list retries.
            return createAndAddDoorState(controllerState, existingDoor)
        } catch (e: Exception) {
            logger.error("${controllerState.logPrefix}Error re-parenting door $externalId: $e", e)
            return null
        } finally {
            session?.let { dbFacade.closeSession(it) }
        }
    }

    private fun reparentMissingDoors(controllerState: GatewayControllerState, linkListResult: EdgeDeviceLinkListResult) {
        // Device ids are compared lower-cased on both sides. Example: a door with externalId
        // 'ABC1' and a linkId is moved when the list holds only 'def2'. The same door without a
        // linkId is only warned about.
        val deviceIds = (linkListResult.linkList ?: emptyList())
                .mapNotNull { it.deviceId?.lowercase() }
                .toSet()

        for (state in controllerState.getDoorStatesCopy()) {
            if (state.linkId == null) {
                if (state.externalId != null && state.externalId.lowercase() !in deviceIds) {
                    logger.warn("${state.logPrefix}Door externalId=${state.externalId} not found in gateway link list (no linkId yet)")
                }
                continue
            }
            if (state.externalId != null && state.externalId.lowercase() !in deviceIds) {
                logger.warn("${state.logPrefix}Door externalId=${state.externalId} (linkId=${state.linkId}) disappeared from gateway link list — re-parenting to integration controller")
                tryReparentDoorToIntegrationController(controllerState, state)
            }
        }
    }

    private fun tryReparentDoorToIntegrationController(controllerState: GatewayControllerState, doorState: DoorState) {
        val dbFacade = dbFacade ?: return
        var session: Session? = null
        try {
            session = dbFacade.openSessionNoCache()
            DbFacade.beginTransactionIfNotActive(session)

            val door = session.get(Door::class.java, doorState.doorUnid) ?: run {
                logger.warn("${doorState.logPrefix}Door not found in database: unid=${doorState.doorUnid}")
                return
            }

            val gatewayController = session.get(Controller::class.java, controllerState.controllerUnid) ?: run {
                logGatewayControllerNotFound(controllerState, true)
                return
            }

            // The integration controller is the gateway's own parent; any other parent aborts
            // without changes.
            val integrationController = ObjectModel.proxySafeCast(gatewayController.physicalParent, Controller::class.java)
            if (integrationController == null || integrationController.devMod != INTEGRATION_CONTROLLER_DEV_MOD) {
                logger.error("${controllerState.logPrefix}Gateway controller has invalid parent (expected integration controller): ${gatewayController.physicalParent?.let { Logging.toRefString(it) } ?: "null"}")
                return
            }

            gatewayController.physicalChildren?.remove(door)
            door.physicalParent = integrationController
            integrationController.physicalChildren.add(door)

            // Only a false setting flips to true; a null setting is left null.
            if (door.doorConfig?.devActionsDisabled == false) {
                door.doorConfig.devActionsDisabled = true
                logger.info("${doorState.logPrefix}Disabled dev actions for door (moved back to integration controller)")
            }

            // Reports OFFLINE in the same transaction as the move, so the moved door is never left
            // online.
            dbFacade.changeDevAspectState(
                    doorState.logPrefix,
                    session,
                    door,
                    CommStateDelta(
                            CommState.OFFLINE,
                            EvtBuilder(DbFacade.commStateToDoorEvtCode(CommState.OFFLINE))
                    )
            )

            session.update(door)
            DbFacade.flushAndCommit(session)

            logger.info("${doorState.logPrefix}Re-parented door from gateway ${ControllerRef(gatewayController)} to integration controller ${ControllerRef(integrationController)}")

            // Removed from memory only after the commit. A failure keeps the DoorState, so the
            // next poll finds the door missing again and retries.
            controllerState.removeDoorState(doorState)
        } catch (e: Exception) {
            logger.error("${doorState.logPrefix}Error re-parenting door to integration controller: $e", e)
        } finally {
            session?.let { dbFacade.closeSession(it) }
        }
    }

    private fun createAndAddDoorState(controllerState: GatewayControllerState, door: Door): DoorState {
        // Arguments are positional: unid, ref, externalId, log prefix. linkId stays null, and the
        // caller maps it from the current link entry.
        val doorState = DoorState(
                door.unid,
                DoorRef(door),
                door.externalId,
                "${Logging.logPrefix(door)}${Logging.toRefString(door)} "
        )
        controllerState.addDoorState(doorState)
        logger.info("${doorState.logPrefix}Added door state for externalId=${door.externalId}")
        return doorState
    }

    private fun queryLockStatusAndReportState(connection: GatewayConnection, controllerState: GatewayControllerState, linkListResult: EdgeDeviceLinkListResult) {
        // With no links there is nothing to match statuses to, so nothing is written to the
        // database.
        if (linkListResult.linkList.isNullOrEmpty()) {
            logger.info("${controllerState.logPrefix}No linked devices, skipping lock status query")
            return
        }

        logger.info("${controllerState.logPrefix}Querying lock status")

        val response = publisher?.sendRequestSync(
                connection.serialNumber,
                "GET",
                "/edgeDevices/lockStatus",
                timeoutMs = REQUEST_TIMEOUT_MS
        )

        if (response == null) {
            logger.warn("${controllerState.logPrefix}No response from lock status query")
            return
        }

        if (response.status != "200") {
            logger.warn("${controllerState.logPrefix}Lock status query failed: status=${response.status}")
            return
        }

        logger.debug("${controllerState.logPrefix}Lock status response: ${response.messageBody}")

        if (response.messageBody.isNullOrBlank()) {
            logger.warn("${controllerState.logPrefix}Empty lock status response body")
            return
        }

        val gson = AllegionEngageJsonApi.buildGson()
        val lockStatusResult = try {
            gson.fromJson(response.messageBody, EdgeDeviceLockStatusResult::class.java)
        } catch (e: Exception) {
            logger.error("${controllerState.logPrefix}Error parsing lock status: $e", e)
            return
        }

        // Statuses are indexed by linkId. A duplicate linkId keeps the last entry, and a door with
        // no entry keeps its previous cached sensor values.
        val statusByLinkId = lockStatusResult.edgeDevice
                ?.associateBy { edgeDeviceStatus -> edgeDeviceStatus.linkId }
                ?: emptyMap()

        reportDevState(controllerState, linkListResult, statusByLinkId)
    }

    private fun reportDevState(
        controllerState: GatewayControllerState,
        linkListResult: EdgeDeviceLinkListResult,
        lockStatusByLinkId: Map<String, EdgeDeviceStatus>
    ) {
        val dbFacade = dbFacade
        if (dbFacade == null) {
            logger.warn("${controllerState.logPrefix}No DbFacade available - skipping state report")
            return
        }
        var session: Session? = null
        try {
            session = dbFacade.openSessionNoCache()
            DbFacade.beginTransactionIfNotActive(session)
            // Only doors with a linkId are reported. All doors share one transaction committed at
            // the end, and a failing door's write is caught so the loop goes on.
            for (doorState in controllerState.getDoorStatesCopy()) {
                val logPrefix = doorState.logPrefix
                val myLinkId = doorState.linkId ?: continue
                val myDoor = session.get(
                    Door::class.java,
                    doorState.doorUnid
                ) ?: run {
                    logger.warn("${logPrefix}Door not found: unid=${doorState.doorUnid}")
                    continue
                }
                // Find status for this link
                val linkStatus = lockStatusByLinkId[myLinkId]

                // Update DoorState with fresh data when status is available
                linkStatus?.let { status ->
                    status.lockStatus?.let {
                        status.lockStatus.currentLockState?.let { lockState ->
                            doorState.lockState = lockState
                        }
                    }
                    status.sensorStatus?.let { sensors ->
                        doorState.doorOpen = sensors.doorOpen
                        doorState.locked = sensors.locked
                        doorState.tamperOpen = sensors.tamperOpen
                        doorState.magTamperDetected = sensors.magTamperDetected
                        doorState.readerTamperDetected = sensors.readerTamperDetected
                        doorState.deadBoltExtended = sensors.deadBoltExtended
                        doorState.batteryState = Domain2AllegionEngage.toBatteryState(sensors.primaryBatteryStatus)
                    }
                }

                // Determine state to report based on reachability
                val commState = if (doorState.online == true) CommState.ONLINE else CommState.OFFLINE

                // When online, report the door mode derived from the lock state
                val doorModeType: DoorModeType? = if (doorState.online == true) {
                    Domain2AllegionEngage
                            .toDoorModeType(doorState.lockState)
                } else {
                    null // No door mode reported when offline
                }

                // Map SensorStatus booleans/enums to DoorAspectState values
                // When a sensor value is unavailable, the DoorAspectState is null
                val doorOpenActivityState = when(doorState.doorOpen) {
                    true -> ActivityState.ACTIVE
                    false -> ActivityState.INACTIVE
                    null -> null
                }

                // Inverted mapping: a locked door means DOOR_UNLOCKED is INACTIVE.
                val doorUnlockedActivityState = when(doorState.locked) {
                    true -> ActivityState.INACTIVE
                    false -> ActivityState.ACTIVE
                    null -> null
                }

                // DoorAspectState.FORCED_OPEN is active ONLY if:
                //  1) The door is open; and
                //  2) The door is still 'locked'...
                val doorForcedActivityState = when(doorOpenActivityState != null && doorUnlockedActivityState != null) {
                    false -> null
                    true -> when(doorUnlockedActivityState == ActivityState.INACTIVE && doorOpenActivityState == ActivityState.ACTIVE) {
                        true -> ActivityState.ACTIVE
                        false -> ActivityState.INACTIVE
                    }
                }

                // Tamper states from sensor status (null when unavailable)
                val tamperState: TamperState? = when(doorState.tamperOpen) {
                    true -> TamperState.TAMPER
                    false -> TamperState.NORMAL
                    null -> null
                }

                val secondaryTamperState: TamperState? = when(doorState.magTamperDetected) {
                    true -> TamperState.TAMPER
                    false -> TamperState.NORMAL
                    null -> null
                }

                val readerTamperState: TamperState? = when(doorState.readerTamperDetected) {
                    true -> TamperState.TAMPER
                    false -> TamperState.NORMAL
                    null -> null
                }
                val deadboltActivityState: ActivityState? = when(doorState.deadBoltExtended) {
                    true -> ActivityState.ACTIVE
                    false -> ActivityState.INACTIVE
                    null -> null
                }
                // Only PRIVACY_SECURED sets a local state; every other lock state clears it to
                // null.
                val doorLocalState: DoorLocalState? = if (doorState.lockState == LockState_Status.PRIVACY_SECURED) {
                    DoorLocalState.PRIVACY
                } else {
                    null
                }

                try {
                    // Every aspect is sent on each poll, including nulls for unknown values.
                    dbFacade.changeDevAspectState(logPrefix, session, myDoor,
                        *arrayOf<DevAspectStateDelta>(
                            CommStateDelta(commState, EvtBuilder(DbFacade.commStateToDoorEvtCode(commState))),
                            DataDelta(DevAspect.MAC_ADDRESS, doorState.macAddress),
                            DataDelta(DevAspect.SOFTWARE_VERSION, doorState.firmwareVersion),
                            DataDelta(DevAspect.CRED_READER_SOFTWARE_VERSION, doorState.credReaderFirmwareVersion),
                            DataDelta(DevAspect.EXTERNAL_0, doorState.lockFirmwareVersion),
                            DataDelta(DevAspect.EXTERNAL_1, doorState.mainBootloaderVersion),
                            DataDelta(DevAspect.EXTERNAL_2, doorState.credReaderBootloaderVersion),
                            DataDelta(DevAspect.EXTERNAL_3, doorState.bleFirmwareVersion),
                            DataDelta(DevAspect.EXTERNAL_4, doorState.wifiFirmwareVersion),
                            DataDelta(DevAspect.SERIAL_NUMBER, doorState.serialNumber),
                            ActivityStateDelta(DevAspect.DOOR_OPEN, doorOpenActivityState),
                            ActivityStateDelta(DevAspect.DOOR_UNLOCKED, doorUnlockedActivityState),
                            ActivityStateDelta(DevAspect.DOOR_FORCED, doorForcedActivityState),
                            DoorLocalStateDelta(DevAspect.DOOR_LOCAL, doorLocalState),
                            DoorModeDelta(doorModeType),
                            TamperStateDelta(tamperState),
                            TamperStateDelta(DevAspect.SECONDARY_TAMPER, secondaryTamperState),
                            TamperStateDelta(DevAspect.CRED_READER, readerTamperState),
                            ActivityStateDelta(DevAspect.DEADBOLT, deadboltActivityState),
                            CookedValueDelta(DevAspect.SIGNAL_QUALITY, doorState.signalQuality),
                            CookedValueDelta(DevAspect.BATTERY_LEVEL, doorState.batteryVoltage),
                            BatteryStateDelta(doorState.batteryState)
                        )
                    )
                    // Restore events are computed only from fresh sensor data on an online door,
                    // so stale or offline values cannot clear an alarm.
                    if (doorState.online == true && linkStatus?.sensorStatus != null) {
                        saveRestoreEvents(
                            session, myDoor, doorState,
                            doorOpenActivityState, doorUnlockedActivityState,
                            tamperState, secondaryTamperState, readerTamperState
                        )
                    }
                    logger.info("${logPrefix}Reported state: comm=$commState, mode=$doorModeType, open=$doorOpenActivityState")
                } catch (exc: Exception) {
                    logger.error("${logPrefix}Error reporting state: $exc", exc)
                }
            }
            DbFacade.flushAndCommit(session)
        } catch (exc: Exception) {
            logger.error("${controllerState.logPrefix}Error reporting device state: $exc", exc)
        } finally {
            if (session != null) dbFacade.closeSession(session)
        }
    }

    /**
     * Sets an OFFLINE baseline for enabled gateway controllers and Remote Connect (RC)
     * door devices that are not currently connected and have no comm state yet.
     *
     * Gateway controllers are reconciled while they are loaded. Devices whose serial
     * is reported as connected in [gatewayControllerStates] are skipped. Stops early
     * when the driver is stopping.
     */
    fun baselineNotConnectedDevicesOffline() {
        if (stopping) return
        val dbFacade = dbFacade ?: return

        // Phase 1: Load the devices to check.
        data class PendingCheck(val id: Int, val serialNumber: String)

        val pendingGateways = mutableListOf<PendingCheck>()
        val pendingRCDoors = mutableListOf<PendingCheck>()

        var session: Session? = null
        try {
            session = dbFacade.openSessionNoCache()

            for (ctrl in loadEnabledGatewayControllers(session)) {
                val serial = ctrl.externalId?.uppercase() ?: continue
                try {
                    // Each scan also reconciles every enabled gateway. A controller re-created in
                    // the database is therefore bound to its serial within one scan interval even
                    // without a change notification.
                    reconcileGatewayControllerState(session, ctrl)
                } catch (exc: Exception) {
                    logger.error(
                        "baselineNotConnectedDevicesOffline: " +
                            "error reconciling gateway unid=${ctrl.unid}: $exc",
                        exc
                    )
                }
                // A state that is missing or not connected is queued; the write step checks again
                // under the write lock.
                val live = gatewayControllerStates[serial]
                if (live?.connected != true) {
                    pendingGateways.add(PendingCheck(ctrl.unid, serial))
                }
            }

            for (doorDev in loadEnabledRCDoorDevices(session)) {
                val serial = doorDev.externalId?.uppercase() ?: continue
                val live = gatewayControllerStates[serial]
                if (live?.connected != true) {
                    pendingRCDoors.add(PendingCheck(doorDev.unid, serial))
                }
            }
        } catch (exc: Exception) {
            logger.error(
                "baselineNotConnectedDevicesOffline: error scanning devices: $exc",
                exc
            )
            // A scan failure skips the whole cycle; the next one runs on schedule.
            return
        } finally {
            if (session != null) dbFacade.closeSession(session)
        }

        // Phase 2: Write OFFLINE baselines one device at a time, each with its
        // own session.
        for (pending in pendingGateways) {
            if (stopping) return
            try {
                baselineGatewayControllerOfflineIfNeverSet(pending.id, pending.serialNumber)
            } catch (exc: Exception) {
                logger.error(
                    "baselineNotConnectedDevicesOffline: " +
                        "error baselining gateway unid=${pending.id}: $exc",
                    exc
                )
            }
        }
        for (pending in pendingRCDoors) {
            if (stopping) return
            try {
                baselineRCDoorOfflineIfNeverSet(pending.id, pending.serialNumber)
            } catch (exc: Exception) {
                logger.error(
                    "baselineNotConnectedDevicesOffline: " +
                        "error baselining RC door unid=${pending.id}: $exc",
                    exc
                )
            }
        }
    }

    /**
     * Baseline a single gateway controller to OFFLINE if it has never reported
     * a comm state. Uses the per-serial write lock for concurrency safety and
     * acquires a driver-managed-state distributor claim so only one driver
     * instance writes to a given controller.
     */
    private fun baselineGatewayControllerOfflineIfNeverSet(controllerUnid: Int, serialNumber: String) {
        val dbFacade = dbFacade ?: return
        synchronized(commStateWriteLock(serialNumber)) {
            var session: Session? = null
            var claimedRef: ControllerRef? = null
            var myClaimed = false
            try {
                // Skip if already connected in memory
                if (gatewayControllerStates[serialNumber]?.connected == true) return

                // Load the controller with an uncached session and claim it
                // from the distributor.
                session = dbFacade.openSessionNoCache()
                DbFacade.beginTransactionIfNotActive(session)
                val controller = session.get(Controller::class.java, controllerUnid)
                if (controller == null) {
                    return
                }
                val controllerRef = ControllerRef(controller)
                claimedRef = controllerRef
                val chkLogPrefix = Logging.logPrefix(controller) + Logging.toRefString(controller) + " "
                val distributor = driverManagedStateDistributor
                // Without a distributor no claim is needed. With one, the claim fails while
                // another instance services the gateway, and nothing is written.
                if (distributor == null || distributor.claim(controllerRef, "baselineGatewayOffline")) {
                    myClaimed = (distributor != null) // only release what we actually claimed
                } else {
                    logger.info(
                        "${chkLogPrefix}baselineGatewayOffline: unable to claim from driverManagedStateDistributor " +
                        "(a driver instance is servicing this gateway), not setting OFFLINE baseline"
                    )
                    return
                }
                val devAspectState = dbFacade.getDevAspectState(
                    session, controller, DevAspect.PRIMARY, null
                )
                // Only a device with no comm state at all gets OFFLINE; an existing OFFLINE or
                // ONLINE is left alone.
                if (devAspectState?.commState != null) {
                    // Already has a comm state — not a never-connected device
                    logger.trace(
                        "${chkLogPrefix}baselineGatewayOffline: comm state already set " +
                            "(${devAspectState.commState}), leaving as-is"
                    )
                    return
                }

                // Set the comm state to OFFLINE.
                dbFacade.changeDevAspectState(
                    chkLogPrefix, session, controller,
                    *arrayOf<DevAspectStateDelta>(
                        CommStateDelta(CommState.OFFLINE)
                    )
                )
                logger.info("${chkLogPrefix}Set OFFLINE baseline for never-connected gateway controller")
                DbFacade.flushAndCommit(session)
            } catch (exc: Exception) {
                logger.error("baselineGatewayOffline: error setting OFFLINE baseline for unid=$controllerUnid: $exc", exc)
            } finally {
                if (session != null) dbFacade.closeSession(session)
                // The release happens after the session closes, still inside the write lock.
                if (myClaimed && claimedRef != null) {
                    driverManagedStateDistributor?.release(claimedRef, "baselineGatewayOffline")
                }
            }
        }
    }

    /**
     * Sets an OFFLINE baseline comm state for an RC door that has no comm state yet.
     * Nothing is written if the RC's controller is connected, if the door already has a
     * comm state, or if the door cannot be claimed from the distributor.
     */
    private fun baselineRCDoorOfflineIfNeverSet(doorUnid: Int, serialNumber: String) {
        val dbFacade = this.dbFacade ?: return

        synchronized(commStateWriteLock(serialNumber)) {
            var session: Session? = null
            var claimRef: DevRef? = null
            var claimed = false
            try {
                // Skip if a connection is already established - real state takes precedence
                val controllerState = gatewayControllerStates[serialNumber]
                if (controllerState?.connected == true) {
                    return
                }

                session = dbFacade.openSessionNoCache()
                DbFacade.beginTransactionIfNotActive(session)

                val door = session.get(Door::class.java, doorUnid) ?: return

                val devRef = DevRef(door)
                claimRef = devRef
                val logPrefix = Logging.logPrefix(door) + Logging.toRefString(door) + " "
                val distributor = this.driverManagedStateDistributor
                // A failed claim means an instance is servicing this RC, so nothing is written.
                if (distributor != null && !distributor.claim(devRef, "baselineRCDoorOffline")) {
                    logger.info("${logPrefix}baselineRCDoorOffline: " +
                        "unable to claim from driverManagedStateDistributor (a driver instance is " +
                        "servicing this RC), not setting OFFLINE baseline")
                    return
                }
                claimed = distributor != null

                val existingCommState = dbFacade.getDevAspectState(session, door, DevAspect.PRIMARY, null)?.commState
                // Only a door with no comm state at all gets the baseline.
                if (existingCommState != null) {
                    logger.trace("${logPrefix}baselineRCDoorOffline: comm state already set ($existingCommState), " +
                            "leaving as-is")
                    return
                }

                dbFacade.changeDevAspectState(logPrefix, session, door,
                    CommStateDelta(CommState.OFFLINE))
                logger.info("${logPrefix}Set OFFLINE baseline for never-connected RC door")

                DbFacade.flushAndCommit(session)
            } catch (e: Exception) {
                logger.error("baselineRCDoorOffline: error setting OFFLINE baseline for unid=$doorUnid: $e", e)
            } finally {
                session?.let { dbFacade.closeSession(it) }
                // Release the claim taken above, if any
                val distributor = this.driverManagedStateDistributor
                if (claimed && claimRef != null && distributor != null) {
                    distributor.release(claimRef, "baselineRCDoorOffline")
                }
            }
        }
    }

    /**
     * Reports the gateway controller comm state and dependent door states.
     */
    private fun reportGatewayCommStateSync(controllerState: GatewayControllerState, commState: CommState) {
        val dbFacade = this.dbFacade
        if (dbFacade == null) {
            logger.warn("${controllerState.logPrefix}No DbFacade available - skipping gateway comm state report")
            return
        }

        // Shares the per-serial write lock with the baseline writer, so an ONLINE report and an
        // OFFLINE baseline cannot interleave.
        synchronized(commStateWriteLock(controllerState.serialNumber)) {
            var session: Session? = null
            try {
                session = dbFacade.openSessionNoCache()
                DbFacade.beginTransactionIfNotActive(session)

                val controller = session.get(Controller::class.java, controllerState.controllerUnid)
                if (controller != null) {
                    // The serial number is only recorded along with an ONLINE comm state
                    if (commState == CommState.ONLINE) {
                        dbFacade.changeDevAspectState(controllerState.logPrefix, session, controller,
                            CommStateDelta(commState, EvtBuilder(DbFacade.commStateToControllerEvtCode(commState))),
                            DataDelta(DevAspect.SERIAL_NUMBER, controllerState.serialNumber))
                    } else {
                        dbFacade.changeDevAspectState(controllerState.logPrefix, session, controller,
                            CommStateDelta(commState, EvtBuilder(DbFacade.commStateToControllerEvtCode(commState))))
                    }
                    logger.info("${controllerState.logPrefix}Reported gateway controller comm state: $commState")

                    // If controller going OFFLINE, mark all doors OFFLINE
                    if (commState == CommState.OFFLINE) {
                        // Door OFFLINE writes share the controller's transaction, so a failure
                        // before the commit leaves none of them written.
                        for (doorState in controllerState.getDoorStatesCopy()) {
                            val door = session.get(Door::class.java, doorState.doorUnid)
                            if (door != null) {
                                dbFacade.changeDevAspectState(doorState.logPrefix, session, door,
                                    CommStateDelta(CommState.OFFLINE, EvtBuilder(DbFacade.commStateToDoorEvtCode(CommState.OFFLINE))))
                                logger.debug("${doorState.logPrefix}Reported door OFFLINE (gateway disconnected)")
                            } else {
                                logger.debug("${doorState.logPrefix}Door not found: unid=${doorState.doorUnid}")
                            }
                        }
                    }

                    DbFacade.flushAndCommit(session)
                    // Returns after the commit, so the not-found log below runs only when the
                    // controller is missing.
                    return
                }
                logGatewayControllerNotFound(controllerState, false)
            } catch (e: Exception) {
                logger.error("${controllerState.logPrefix}Error reporting gateway comm state: $e", e)
            } finally {
                session?.let { dbFacade.closeSession(it) }
            }
        }
    }

    /**
     * Reports RC controller comm state to DB by updating the comm state of the RC's door.
     */
    private fun reportRCCommStateSync(controllerState: GatewayControllerState, commState: CommState) {
        val dbFacade = this.dbFacade
        if (dbFacade == null) {
            logger.warn("${controllerState.logPrefix}No DbFacade available - skipping RC comm state report")
            return
        }

        // The RC's door is taken from the first door state
        val doorState = controllerState.getDoorStatesCopy().firstOrNull()
        if (doorState == null) {
            logger.warn("${controllerState.logPrefix}No door state for RC")
            return
        }

        synchronized(commStateWriteLock(controllerState.serialNumber)) {
            var session: Session? = null
            try {
                session = dbFacade.openSessionNoCache()
                DbFacade.beginTransactionIfNotActive(session)

                val door = session.get(Door::class.java, doorState.doorUnid)
                if (door != null) {
                    dbFacade.changeDevAspectState(controllerState.logPrefix, session, door,
                        CommStateDelta(commState, EvtBuilder(DbFacade.commStateToDoorEvtCode(commState))))
                    logger.info("${controllerState.logPrefix}Reported RC door comm state: $commState")
                    DbFacade.flushAndCommit(session)
                    return
                } else {
                    logger.warn("${controllerState.logPrefix}RC door not found: unid=${doorState.doorUnid}")
                }
            } catch (e: Exception) {
                logger.error("${controllerState.logPrefix}Error reporting RC comm state: $e", e)
            } finally {
                session?.let { dbFacade.closeSession(it) }
            }
        }
    }

    /**
     * Reports comm activity state for a door to the database.
     *
     * @param doorState The DoorState identifying the door
     * @param commActivityState The activity state to record
     */
    private fun reportCommActivityState(doorState: DoorState, commActivityState: CommActivityState) {
        val dbFacade = this.dbFacade
        if (dbFacade == null) {
            logger.debug("${doorState.logPrefix}No DbFacade available - skipping comm activity state report")
            return
        }

        var session: Session? = null
        try {
            session = dbFacade.openSessionNoCache()
            DbFacade.beginTransactionIfNotActive(session)

            // Called from the transfer monitor on each status change, each call in its own
            // transaction and without the write lock.
            val door = session.get(Door::class.java, doorState.doorUnid)
            if (door != null) {
                dbFacade.changeDevAspectState(doorState.logPrefix, session, door,
                    CommActivityStateDelta(commActivityState))
                DbFacade.flushAndCommit(session)
                logger.debug("${doorState.logPrefix}Reported comm activity state: $commActivityState")
            } else {
                logger.warn("${doorState.logPrefix}Door not found: unid=${doorState.doorUnid}")
            }
        } catch (e: Exception) {
            logger.error("${doorState.logPrefix}Error reporting comm activity state: $e", e)
        } finally {
            session?.let { dbFacade.closeSession(it) }
        }
    }

    /**
     * Drops the userIDs that are retired according to the database version the lock holds.
     *
     * Non-fatal: a failure is logged and not propagated.
     */
    private fun forgetRetiredUserIds(doorState: DoorState, dbVersion: String?) {
        if (dbVersion == null) return
        val dbFacade = this.dbFacade ?: return
        var session: Session? = null
        try {
            session = dbFacade.openSessionNoCache()
            val door = session.get(Door::class.java, doorState.doorUnid)
            if (door == null) {
                logger.warn("${doorState.logPrefix}Door not found: unid=${doorState.doorUnid}")
                return
            }
            val userIdTracker = UserIdTracker_SyncState(
                engageDriverConfig?.getNumDataLayoutsToApplyWhenUnspecified_NullSafe() ?: 1,
                doorState.logPrefix, session, door)
            userIdTracker.open()
            // dbVersion is the next database version captured before the transfer. It is applied
            // only after the monitor saw COMPLETED with processing at 100%.
            userIdTracker.onLockHoldsDb(session, dbVersion)
            // Commit only if the tracker left a transaction open
            if (DbFacade.transactionActive(session)) {
                DbFacade.flushAndCommit(session)
            }
        } catch (e: Exception) {
            // Logged, never propagated
            logger.warn("${doorState.logPrefix}Unable to drop retired userIDs (non-fatal, dropped once " +
                "the lock holds a later database): $e", e)
        } finally {
            session?.let { dbFacade.closeSession(it) }
        }
    }

	// ------------------------------------------------------------------------------------------------------------
	// Internal Utilities - RC Info Query and Door State Reporting
	// ------------------------------------------------------------------------------------------------------------

	private fun queryRCDeviceInfo(connection: GatewayConnection, controllerState: GatewayControllerState)
	{
		logger.info("${controllerState.logPrefix}Querying RC device info")

		// Uses the fixed RC link id and sends an empty body with the GET.
		val response = publisher?.sendRequestSync(
			connection.serialNumber,
			"GET",
			"/edgeDevices/$RC_LINK_ID/params",
			body = "",
			REQUEST_TIMEOUT_MS
			)

		if (response == null)
		{
			logger.warn("${controllerState.logPrefix}No response from RC device info query")
			return
		}

		if (response.status != "200")
		{
			logger.warn("${controllerState.logPrefix}RC device info query failed: status=${response.status}")
			return
		}

		logger.debug("${controllerState.logPrefix}RC device info response: ${response.messageBody}")

		if (response.messageBody.isNullOrBlank())
		{
			logger.warn("${controllerState.logPrefix}Empty RC device info response body")
			return
		}

		val gson = AllegionEngageJsonApi.buildGson()
		val paramsContainer: EdgeDeviceParametersContainer

		try
		{
			paramsContainer = gson.fromJson(
				response.messageBody,
				EdgeDeviceParametersContainer::class.java
				)
		}
		catch (e: Exception)
		{
			logger.error("${controllerState.logPrefix}Error parsing RC device info: $e", e)
			return
		}

		// Without the config block nothing is updated or reported.
		val config = paramsContainer.edgeDevice?.config
		if (config == null)
		{
			logger.warn("${controllerState.logPrefix}No edgeDevice.config in RC params response")
			return
		}

		// Update door state from RC info
		val doorState = controllerState.getDoorStatesCopy().firstOrNull()
		if (doorState == null)
		{
			logger.warn("${controllerState.logPrefix}No door state found for RC device")
			return
		}

		// Fills the version and serial fields first; the next lines then override firmwareVersion
		// and macAddress with fallbacks.
		updateDoorStateFromParams(doorState, config)

		// Diagnostics report
		val firmwareVersions = config.firmwareVersions
		// Example: main null and lock '2.0' sets firmwareVersion to '2.0'.
		doorState.firmwareVersion = firmwareVersions?.main ?: firmwareVersions?.lock
		doorState.macAddress = firmwareVersions?.macAddress ?: firmwareVersions?.ethernetMacAddress
		doorState.ethernetFirmwareVersion = firmwareVersions?.ethernet

		val lockParameters = config.lockParameters
		doorState.hardwareVersion = lockParameters?.hwVersion

		val model = config.lockParameters?.model

		logger.info("${controllerState.logPrefix}RC device info: firmware=${doorState.firmwareVersion}, mac=${doorState.macAddress}, hw=${doorState.hardwareVersion}, model=${model}, serial=${doorState.serialNumber}, credRdr=${doorState.credReaderFirmwareVersion}, ethernet=${doorState.ethernetFirmwareVersion}")

		// Report full state to database
		reportRCDevState(controllerState)
	}

	private fun reportRCDevState(
		controllerState: GatewayControllerState,
		sensorStatusJustRead: Boolean = false)
	{
		val dbFacade = dbFacade
		if (dbFacade == null)
		{
			logger.warn("${controllerState.logPrefix}No DbFacade available - skipping RC state report")
			return
		}

		val doorState = controllerState.getDoorStatesCopy().firstOrNull()
		if (doorState == null)
		{
			logger.warn("${controllerState.logPrefix}No door state found for RC device")
			return
		}

		// Uses the cached online flag, which queryRCLockStatus sets true on a successful response
		// and the disconnect handler sets false.
		val commState = if (doorState.online == true) CommState.ONLINE else CommState.OFFLINE

		// DoorMode aspect: map current lock state to mode, or null if offline
		val doorMode = if (doorState.online == true) Domain2AllegionEngage.toDoorModeType(doorState.lockState) else null

		// DOOR_OPEN / DOOR_UNLOCKED: null means unknown
		val doorOpenActivityState = when (doorState.doorOpen)
		{
			true -> ActivityState.ACTIVE
			false -> ActivityState.INACTIVE
			null -> null
		}

		val doorUnlockedActivityState = when (doorState.locked)
		{
			true -> ActivityState.INACTIVE
			false -> ActivityState.ACTIVE
			null -> null
		}

		// Derived DOOR_FORCED from physical open/locked state
		val doorForced: ActivityState? = if ((doorOpenActivityState != null) && (doorUnlockedActivityState != null))
		{
			if ((doorUnlockedActivityState == ActivityState.INACTIVE) && (doorOpenActivityState == ActivityState.ACTIVE))
				ActivityState.ACTIVE
			else
				ActivityState.INACTIVE
		}
		else
			null

		val tamper = when (doorState.tamperOpen)
		{
			true -> TamperState.TAMPER
			false -> TamperState.NORMAL
			null -> null
		}

		// DoorLocalState aspect: PRIVACY when lock state is privacy secured, null otherwise
		val doorLocalState = if (doorState.lockState == LockState_Status.PRIVACY_SECURED)
			DoorLocalState.PRIVACY
		else
			null

		// Writes are serialized under the per-serial comm state lock.
		synchronized(commStateWriteLock(controllerState.serialNumber))
		{
			var session: Session? = null
			try
			{
				session = dbFacade.openSessionNoCache()
				DbFacade.beginTransactionIfNotActive(session)

				val door = session.get(Door::class.java, doorState.doorUnid)
				if (door != null)
				{
					val stateDeltas = arrayOf<DevAspectStateDelta>(
						CommStateDelta(commState, EvtBuilder(DbFacade.commStateToDoorEvtCode(commState))),
						DataDelta(DevAspect.MAC_ADDRESS, doorState.macAddress),
						DataDelta(DevAspect.SOFTWARE_VERSION, doorState.firmwareVersion),
						DataDelta(DevAspect.HARDWARE_VERSION, doorState.hardwareVersion),
						DataDelta(DevAspect.CRED_READER_SOFTWARE_VERSION, doorState.credReaderFirmwareVersion),
						DataDelta(DevAspect.EXTERNAL_0, doorState.lockFirmwareVersion),
						DataDelta(DevAspect.EXTERNAL_1, doorState.mainBootloaderVersion),
						DataDelta(DevAspect.EXTERNAL_2, doorState.credReaderBootloaderVersion),
						DataDelta(DevAspect.EXTERNAL_3, doorState.bleFirmwareVersion),
						DataDelta(DevAspect.EXTERNAL_5, doorState.ethernetFirmwareVersion),
						DataDelta(DevAspect.SERIAL_NUMBER, doorState.serialNumber),
						ActivityStateDelta(DevAspect.DOOR_OPEN, doorOpenActivityState),
						ActivityStateDelta(DevAspect.DOOR_UNLOCKED, doorUnlockedActivityState),
						ActivityStateDelta(DevAspect.DOOR_FORCED, doorForced),
						DoorLocalStateDelta(DevAspect.DOOR_LOCAL, doorLocalState),
						DoorModeDelta(doorMode),
						TamperStateDelta(tamper),
					)

					// Unlike reportDevState, no secondary tamper, deadbolt, signal or battery
					// aspects are sent, while HARDWARE_VERSION and EXTERNAL_5 are.
					dbFacade.changeDevAspectState(doorState.logPrefix, session, door, *stateDeltas)

					// Save restore events for conditions that cleared since the last report.
					if (sensorStatusJustRead && (doorState.online == true))
					{
						// tamper is passed as both the tamper and the reader tamper state.
						saveRestoreEvents(session, door, doorState, doorOpenActivityState, doorUnlockedActivityState, tamper, null, tamper)
					}

					DbFacade.flushAndCommit(session)

					logger.info("${controllerState.logPrefix}Reported RC state: comm=$commState, mode=$doorMode, open=$doorOpenActivityState, unlocked=$doorUnlockedActivityState, tamper=$tamper")
				}
				else
					logger.warn("${controllerState.logPrefix}RC door not found: unid=${doorState.doorUnid}")
			}
			catch (e: Exception)
			{
				logger.error("${controllerState.logPrefix}Error reporting RC state: $e", e)
			}
			finally
			{
				session?.let(dbFacade::closeSession)
			}
		}
	}

	/**
	 * Record that an alarm with an opposing condition was reported,
	 * so [saveRestoreEvents] can report the restoration when the condition clears.
	 */
	private fun recordRestorableAlarm(doorState: DoorState, evtBuilder: EvtBuilder)
	{
		val evt = evtBuilder.evt

		// Synchronized on the tracker because audit drains and state reports run on different
		// threads.
		synchronized(doorState.opposingEvtTracker) {
			doorState.opposingEvtTracker.reported(evt.evtCode, evt.devAspect, System.currentTimeMillis())
		}
	}

	/**
	 * Save the restore event for any conditions that were alarmed and have now cleared. Called from
	 * [reportRCDevState] with the current RC/door conditions.
	 */
	private fun saveRestoreEvents(
		session: Session,
		door: Door,
		doorState: DoorState,
		doorOpenActivityState: ActivityState?,
		doorUnlockedActivityState: ActivityState?,
		tamperState: TamperState?,
		secondaryTamperState: TamperState?,
		readerTamperState: TamperState?)
	{
		// The lock covers only the tracker's decision about which conditions are due at this time,
		// not the saves that follow.
		val due = synchronized(doorState.opposingEvtTracker) {
			doorState.opposingEvtTracker.due(
				doorOpenActivityState,
				doorUnlockedActivityState,
				tamperState,
				secondaryTamperState,
				readerTamperState,
				System.currentTimeMillis()
				)
		}

		for (opposingEvt in due)
		{
			val restoreEvent = EvtBuilder(opposingEvt.evtCode)
				.dev(door)

			// Include aspect for aspect-specific restore events
			opposingEvt.devAspect?.let { restoreEvent.devAspect(it) }

			// Saved in the caller's session and committed with the caller's transaction, together
			// with the state deltas.
			dbFacade?.saveEvt(
				doorState.logPrefix,
				session,
				restoreEvent)

			logger.info("${doorState.logPrefix}Saved $opposingEvt: condition cleared")
		}
	}

	private fun queryRCLockStatus(connection: GatewayConnection, controllerState: GatewayControllerState)
	{
		logger.info("${controllerState.logPrefix}Querying RC lock status")

		val response = publisher?.sendRequestSync(
			connection.serialNumber,
			"GET",
			"/edgeDevices/$RC_LINK_ID/lockStatus",
			body = "",
			REQUEST_TIMEOUT_MS
			)

		if (response == null)
		{
			logger.warn("${controllerState.logPrefix}No response from RC lock status query")
			return
		}

		if (response.status != "200")
		{
			logger.warn("${controllerState.logPrefix}RC lock status query failed: status=${response.status}")
			return
		}

		logger.debug("${controllerState.logPrefix}RC lock status response: ${response.messageBody}")

		if (response.messageBody.isNullOrBlank())
		{
			logger.warn("${controllerState.logPrefix}Empty RC lock status response body")
			return
		}

		// Without a door state there is nothing to update or report.
		val doorState = controllerState.getDoorStatesCopy().firstOrNull() ?: return

		// Prefer the status of the default device link, else the first one present.
		val edgeDeviceStatus = try
		{
			val lockStatusResult = EdgeDeviceLockStatusResult.parse(AllegionEngageJsonApi.buildGson(), response.messageBody)
			lockStatusResult.edgeDevice
				.firstOrNull { it.linkId == RC_LINK_ID }
				?: lockStatusResult.edgeDevice
					.firstOrNull()
		}
		catch (e: Exception)
		{
			logger.error("${controllerState.logPrefix}Error parsing RC lock status: $e", e)
			return
		}

		if (edgeDeviceStatus == null)
		{
			logger.warn("${controllerState.logPrefix}RC lock status response carried no edgeDevice status")
			return
		}

		edgeDeviceStatus.lockStatus?.currentLockState?.let()
		{
			doorState.lockState = it
		}

		edgeDeviceStatus.sensorStatus?.let()
		{
			doorState.doorOpen = it.doorOpen
			doorState.locked = it.locked
			// Falls back to the reader tamper flag when the lock omits tamperOpen.
			doorState.tamperOpen = it.tamperOpen  ?: it.rdrTamperDetected
		}

		// A successful lock status response means the RC is online.
		doorState.online = true

		logger.info("${controllerState.logPrefix}RC lock status: lockState=${doorState.lockState}, doorOpen=${doorState.doorOpen}, locked=${doorState.locked}, tamper=${doorState.tamperOpen}")

		// Report full state to database
		reportRCDevState(
			controllerState,
			sensorStatusJustRead = (edgeDeviceStatus.sensorStatus != null)
			)
	}

    /**
     * Schedule periodic RC status polling for a single serial number.
     */
    private fun scheduleRCStatusPolling(
        connection: GatewayConnection,
        controllerState: GatewayControllerState
    ) {
        // Defaults to 60 seconds when no config is present.
        val pollIntervalSeconds = config?.getStatusPollIntervalSeconds_NullSafe() ?: 60

        logger.info("${controllerState.logPrefix}Scheduling RC status polling every $pollIntervalSeconds seconds")

        // Cancel any existing poll task
        controllerState.statusPollTask?.cancel(false)

        // Schedule recurring status poll
        controllerState.statusPollTask = executor?.scheduleAtFixedRate(
            {
                try {
                    // A disconnected RC skips runs until the disconnect handler cancels the task.
                    if (!controllerState.connected) {
                        logger.debug("${controllerState.logPrefix}RC disconnected, skipping poll")
                        return@scheduleAtFixedRate
                    }

                    pollRCStatus(connection, controllerState)
                } catch (e: Exception) {
                    if (isCommonException(e)) {
                        logger.info("${controllerState.logPrefix}Unable to complete RC status poll: $e")
                    } else {
                        logger.error("${controllerState.logPrefix}Unable to complete RC status poll: $e", e)
                    }
                }
            },
            pollIntervalSeconds.toLong(),
            pollIntervalSeconds.toLong(),
            TimeUnit.SECONDS
        )
    }

    /**
     * Poll RC status by querying the RC lock status.
     */
    private fun pollRCStatus(
        connection: GatewayConnection,
        controllerState: GatewayControllerState
    ) {
        logger.debug("${controllerState.logPrefix}RC status poll starting")

        // The whole RC poll is one lock status query, which also writes state to the database.
        queryRCLockStatus(connection, controllerState)
    }

    /**
     * Sync database (user credentials) to all doors.
     */
    private fun syncAllDoors(
        connection: GatewayConnection,
        controllerState: GatewayControllerState
    ) {
        // Check if a sync is already in progress for this serial number
        if (!controllerState.syncInProgress.compareAndSet(false, true)) {
            // Sync already in progress - mark as stale so we re-sync after completion
            controllerState.configStale.set(true)
            logger.debug("${controllerState.logPrefix}Sync already in progress, marked stale for re-sync")
            return
        }

        // We have the lock - but first check if there's actually anything to sync
        if (!controllerState.configStale.get()) {
            controllerState.syncInProgress.set(false)
            logger.debug("${controllerState.logPrefix}Config not stale, skipping sync")
            return
        }

        // Clear stale flag - we're starting a sync now
        controllerState.configStale.set(false)

        logger.info("${controllerState.logPrefix}Starting credential sync to all doors")

        try {
            for (doorState in controllerState.getDoorStatesCopy()) {
                if (stopping) {
                    logger.info("${controllerState.logPrefix}Driver stopping - aborting credential sync")
                    // A return inside the try still runs the finally, which skips the re-run
                    // because stopping is true.
                    return
                }

                if (doorState.linkId == null) {
                    logger.debug("${doorState.logPrefix}Skipping sync - no linkId")
                    continue
                }

                if (doorState.online != true) {
                    logger.debug("${doorState.logPrefix}Skipping sync - door offline")
                    continue
                }

                try {
                    // syncDoor only starts a transfer and returns; the wait for it happens on a
                    // monitor thread.
                    syncDoor(connection, controllerState, doorState)
                } catch (e: Exception) {
                    if (isCommonException(e)) {
                        logger.info("${doorState.logPrefix}Unable to sync door: $e")
                    } else {
                        logger.error("${doorState.logPrefix}Unable to sync door: $e", e)
                    }
                }
            }
        } catch (e: Exception) {
            if (isCommonException(e)) {
                logger.info("${controllerState.logPrefix}Unable to complete credential sync: $e")
            } else {
                logger.error("${controllerState.logPrefix}Unable to complete credential sync: $e", e)
            }
        } finally {
            // Release the sync lock
            controllerState.syncInProgress.set(false)

            // If config went stale again while we were syncing, re-sync
            if (controllerState.configStale.get() && controllerState.connected && !stopping) {
                logger.info("${controllerState.logPrefix}Changes detected during sync, triggering re-sync")
                // Repeats while changes keep arriving during syncs; each repeat takes the guard
                // again.
                syncAllDoors(connection, controllerState)
            }
        }
    }

    /**
     * Sync credentials to a single door.
     */
    private fun syncDoor(
        connection: GatewayConnection,
        controllerState: GatewayControllerState,
        doorState: DoorState
    ) {
        // A door with a transfer running is not sent a second database. dbSyncPending makes
        // onDbTransferFinished re-sync once the transfer ends.
        if (doorState.dbTransferInProgress.get()) {
            // Queue a single re-sync after the in-flight DB transfer completes.
            doorState.dbSyncPending.set(true)
            logger.info("${doorState.logPrefix}Database transfer already in progress - sync will run after it completes")
            return
        }

        val linkId = doorState.linkId ?: return

        logger.info("${doorState.logPrefix}Syncing credentials to $linkId")

        val dbFacade = dbFacade ?: run {
            logger.warn("${doorState.logPrefix}No DbFacade available - skipping sync")
            return
        }

        val siteKeyBytes = controllerState.siteKeyBytes ?: run {
            logger.error("${doorState.logPrefix}No site key available")
            return
        }

        // Query edge device to update door state
        val edgeDeviceConfig = queryEdgeDeviceParams(connection.serialNumber, linkId, controllerState.logPrefix)
        updateDoorStateFromParams(doorState, edgeDeviceConfig)

        // Use a dedicated no-cache DB session for the build phase.
        //
        // UserIdTracker_SyncState produces the SyncState records as specs rather than writing
        // them directly. After the HTTP call succeeds, we write those records in a fresh
        // short-lived transaction before triggering DB download monitoring.
        //
        // syncStateTracker is captured from userIdTracker before the session closes so that
        // its records are available for the deferred write after the HTTP call.
        val dbRequest: DbRequest
        val jsonBody: String
        val pendingSyncStateSpecs: List<z9.drivers.sync.SyncUpdateSpec>
        val capturedDbVersion: String?           // captured for forgetRetiredUserIds
        var capturedSyncStateTracker: SyncStateTracker? = null
        var capturedDoor: Door? = null          // non-null → push fresh door config after DB sync completes
        var capturedEdgeDeviceConfig: EdgeDeviceParametersConfig? = null
        // The session is closed in finally before the network call, so no database connection is
        // held while waiting up to 60 seconds for the gateway.
        val session = dbFacade.openSessionNoCache()
        try {
            val door = session.get(Door::class.java, doorState.doorUnid) ?: run {
                logger.warn("${doorState.logPrefix}Door not found in database: unid=${doorState.doorUnid}")
                return
            }
            capturedDoor = door
            capturedEdgeDeviceConfig = edgeDeviceConfig

            // Decided before the tracker is opened, since opening it creates the record for a
            // first-time door.
            val isFirstSyncState = DbFacade.getSyncState(session, SyncDestinationType.DEV, door.unid.toString()) == null

            val userIdTracker = UserIdTracker_SyncState(
                engageDriverConfig?.getNumDataLayoutsToApplyWhenUnspecified_NullSafe() ?: 1,
                doorState.logPrefix,
                session,
                door
            )
            userIdTracker.open()

            // For first-time doors the SyncState record was just created inside this session.
            // Flush and commit it now so that the deferred write below has a parent row.
            if (isFirstSyncState) {
                logger.info("${doorState.logPrefix}Created SyncState for this door - committing it now so the deferred SyncState writes have a parent")
                DbFacade.flushAndCommit(session)
            }

            dbRequest = try {
                Domain2AllegionEngage.buildDbRequest(
                    door,
                    userIdTracker,
                    edgeDeviceConfig,
                    siteKeyBytes,
                    null,
                    engageDriverConfig,
                    session
                )
            } catch (e: Exception) {
                logger.error("${doorState.logPrefix}Error building DbRequest: $e", e)
                return
            }

            val gson = AllegionEngageJsonApi.buildGson()
            jsonBody = gson.toJson(dbRequest)

            // The specs are taken from the tracker now but written only after the gateway accepts
            // the request, so a rejected send leaves the stored sync state untouched.
            pendingSyncStateSpecs = userIdTracker.buildSyncSpecs(dbRequest)
            capturedDbVersion = dbRequest.nextDbVersionTimestamp
            capturedSyncStateTracker = userIdTracker.syncStateTracker
        } finally {
            dbFacade.closeSession(session)
        }
        // Session closed here before the HTTP call below

        logger.debug("${doorState.logPrefix}Sending database: ${jsonBody.take(500)}...")

        // Send via cloud gateway
        val response = publisher?.sendRequestSync(
            connection.serialNumber,
            "PUT",
            "/edgeDevices/$linkId/database",
            jsonBody,
            60000  // 60 second timeout for database transfer
        )

        if (response == null) {
            logger.error("${doorState.logPrefix}No response from database sync")
            return
        }

        // A 503 is logged as a deferral but, like every other failure, returns without a pending
        // flag, so the door is retried only on the next sync trigger.
        if (response.status != "200" && response.status != "202") {
            if (response.status == "503") {
                logger.warn("${doorState.logPrefix}Database sync deferred by gateway (busy): ${response.messageBody}")
            } else {
                logger.error("${doorState.logPrefix}Database sync failed: status=${response.status}, body=${response.messageBody}")
            }
            return
        }

        logger.info("${doorState.logPrefix}Database sync request accepted - starting background transfer monitoring")
        // Flags are set only after acceptance. dbSyncPending is cleared because this transfer
        // already carries the latest data.
        doorState.dbTransferInProgress.set(true)
        doorState.dbSyncPending.set(false)

        // Write the deferred SyncState records now that the HTTP call succeeded.
        // We use a short-lived dedicated transaction separate from the build phase and
        // separate from the DB download monitoring that follows.
        // Wrapped in try/catch: a failure here should NOT prevent the monitoring thread
        // from starting; the records will be re-generated on the next sync.
        if (pendingSyncStateSpecs.isNotEmpty()) {
            try {
                val writeSession = dbFacade.openSessionNoCache()
                try {
                    DbFacade.beginTransactionIfNotActive(writeSession)
                    // Executed only when specs exist, which come from the same tracker captured in
                    // the build phase.
                    capturedSyncStateTracker!!.execute(writeSession, pendingSyncStateSpecs)
                    DbFacade.flushAndCommit(writeSession)
                    logger.info("${doorState.logPrefix}Wrote ${pendingSyncStateSpecs.size} deferred SyncState records")
                } finally {
                    dbFacade.closeSession(writeSession)
                }
            } catch (e: Exception) {
                logger.warn("${doorState.logPrefix}Failed to write deferred SyncState (non-fatal, will re-generate on next sync): $e", e)
            }
        }

        // Start background thread to monitor download status (returns immediately)
        startDbDownloadStatusPolling(connection, controllerState, doorState, linkId, capturedDoor, capturedEdgeDeviceConfig, capturedDbVersion)
    }

    /**
     * Push door configuration to edge device.
     */
    private fun pushDoorConfig(
        connection: GatewayConnection,
        controllerState: GatewayControllerState,
        doorState: DoorState,
        door: Door,
        edgeDeviceConfig: EdgeDeviceParametersConfig?
    ) {
        // Called by the transfer monitor after a completed transfer with the door loaded in
        // syncDoor's build session, which is closed by then.
        val linkId = doorState.linkId ?: return

        logger.info("${doorState.logPrefix}Pushing door configuration to $linkId")

        try {
            // Convert domain model to JSON API
            val config = Domain2AllegionEngage.toConfig(door, edgeDeviceConfig, engageDriverConfig)

            val configRequest = ConfigRequest().apply {
                this.config = config
            }

            // Serialize to JSON
            val gson = AllegionEngageJsonApi.buildGson()
            val jsonBody = gson.toJson(configRequest)

            logger.debug("${doorState.logPrefix}Config JSON: ${jsonBody.take(500)}...")

            // Send via cloud gateway
            val response = publisher?.sendRequestSync(
                connection.serialNumber,
                "PUT",
                "/edgeDevices/$linkId/config",
                jsonBody,
                REQUEST_TIMEOUT_MS
            )

            if (response == null) {
                logger.error("${doorState.logPrefix}No response from config push")
                return
            }

            // Both 200 and 202 count as success.
            if (response.status != "200" && response.status != "202") {
                logConfigPushFailure(doorState, response)
            } else {
                logger.info("${doorState.logPrefix}Configuration pushed successfully")
            }

        } catch (e: Exception) {
            if (isCommonException(e)) {
                logger.info("${doorState.logPrefix}Unable to push door config: $e")
            } else {
                logger.error("${doorState.logPrefix}Unable to push door config: $e", e)
            }
        }
    }

    /**
     * Log a failed PUT /edgeDevices/{linkId}/config response. 503 (gateway busy) is reported
     * at WARN; all other non-2xx statuses are errors.
     */
    internal fun logConfigPushFailure(doorState: DoorState, response: GatewayResponse) {
        // Shared by every config push path, so a busy gateway is reported the same way everywhere.
        if (response.status == "503") {
            logger.warn("${doorState.logPrefix}Config push failed (transient gateway busy): " +
                    "status=${response.status}, body=${response.messageBody}")
        } else {
            logger.error("${doorState.logPrefix}Config push failed: " +
                    "status=${response.status}, body=${response.messageBody}")
        }
    }

    /**
     * Start background monitoring of database transfer progress.
     * Polls status every 10 seconds until transfer completes, errors, or times out.
     *
     * @param connection The gateway connection to use
     * @param controllerState The controller state
     * @param doorState The door state to update
     * @param linkId The edge device link ID
     */
    private fun startDbDownloadStatusPolling(
        connection: GatewayConnection,
        controllerState: GatewayControllerState,
        doorState: DoorState,
        linkId: String,
        door: Door? = null,
        edgeDeviceConfig: EdgeDeviceParametersConfig? = null,
        capturedDbVersion: String? = null
    ) {
        // Example: polls every 10 seconds for at most 3 600 000 ms, about 360 polls.
        val pollIntervalMs = 10000L // 10 seconds
        val maxPollDurationMs = 3600000L // 60 minutes
        val startTime = System.currentTimeMillis()
        // Monitor-local state lives in the closure, so each transfer gets its own copy.
        var lastLoggedPercent = -1
        var lastReportedCommActivityState: CommActivityState? = null

        dbTransferMonitorExecutor?.submit {
            try {
                while (!stopping && controllerState.connected) {
                    // Check if we've timed out
                    if (System.currentTimeMillis() - startTime > maxPollDurationMs) {
                        logger.warn("${doorState.logPrefix}Database transfer monitoring timed out after ${maxPollDurationMs / 60000} minutes")
                        return@submit
                    }

                    // Wait before next poll
                    Thread.sleep(pollIntervalMs)

                    if (stopping || !controllerState.connected) {
                        logger.info("${doorState.logPrefix}Database transfer monitoring stopped (driver stopping or gateway disconnected)")
                        return@submit
                    }

                    // Query download status
                    val response = queryDbDownloadStatus(
                        connection.serialNumber,
                        linkId,
                        doorState.logPrefix
                    )

                    if (response == null) {
                        logger.debug("${doorState.logPrefix}No download status response")
                        continue
                    }

                    val downloadStatus = response.downloadStatus
                    if (downloadStatus == null) {
                        logger.debug("${doorState.logPrefix}Empty download status")
                        continue
                    }

                    val status = downloadStatus.status
                    // Missing percentages count as 0.
                    val downloadPercent = downloadStatus.downloadPercentComplete ?: 0
                    val processPercent = downloadStatus.processPercentComplete ?: 0

                    // Log progress changes (throttled to avoid spamming logs)
                    val shouldLog = downloadPercent != lastLoggedPercent &&
                            (downloadPercent % 10 == 0 || downloadPercent == 100 || lastLoggedPercent == -1)

                    if (shouldLog || status != DatabaseDownloadStatus.IN_PROGRESS) {
                        logger.info("${doorState.logPrefix}Database transfer: status=$status, download=$downloadPercent%, process=$processPercent%")
                        lastLoggedPercent = downloadPercent
                    }

                    // Map download status to door CommActivityState and report if changed
                    val commActivityState = Domain2AllegionEngage.toCommActivityState(status)
                    // Reported only when it changes, so a long transfer writes the activity state
                    // once rather than on each poll.
                    if (commActivityState != lastReportedCommActivityState) {
                        reportCommActivityState(doorState, commActivityState)
                        lastReportedCommActivityState = commActivityState
                    }

                    // Check for completion or error states
                    when (status) {
                        DatabaseDownloadStatus.COMPLETED -> {
                            // COMPLETED with processing below 100% keeps polling until the device
                            // finishes processing.
                            if (processPercent >= 100) {
                                logger.info("${doorState.logPrefix}Database transfer completed successfully")
                                reportCommActivityState(doorState, CommActivityState.IDLE)
                                // Retired user ids are dropped and the config is pushed only on
                                // full completion, never on failure or cancel.
                                forgetRetiredUserIds(doorState, capturedDbVersion)
                                // Push fresh door config now that the database transfer has completed.
                                if (door != null) {
                                    pushDoorConfig(connection, controllerState, doorState, door, edgeDeviceConfig)
                                }
                                return@submit // Exit the submit block to allow finally to execute
                            }
                        }
                        DatabaseDownloadStatus.FAILED -> {
                            logger.error("${doorState.logPrefix}Database transfer FAILED - may need to re-sync")
                            // Map FAILED to IDLE (transfer is no longer in progress)
                            reportCommActivityState(doorState, CommActivityState.IDLE)
                            return@submit // Exit the submit block to allow finally to execute
                        }
                        DatabaseDownloadStatus.CANCELED -> {
                            logger.warn("${doorState.logPrefix}Database transfer was canceled")
                            // Map CANCELED to IDLE (transfer is no longer in progress)
                            reportCommActivityState(doorState, CommActivityState.IDLE)
                            return@submit // Exit the submit block to allow finally to execute
                        }
                        DatabaseDownloadStatus.NONE -> {
                            logger.debug("${doorState.logPrefix}No previous download status available")
                            // Map NO_PREVIOUS_DOWNLOAD_STATUS to IDLE (transfer is no longer in progress)
                            reportCommActivityState(doorState, CommActivityState.IDLE)
                            return@submit // Exit the submit block to allow finally to execute
                        }
                        else -> {
                            // Any other status - continue polling
                        }
                    }

                    // Check if downloadPercentComplete is -1 (indicates error)
                    if (downloadPercent == -1) {
                        logger.error("${doorState.logPrefix}Database transfer error (downloadPercentComplete=-1) - may need to re-sync")
                        return@submit // Exit the submit block to allow finally to execute
                    }
                }
            } catch (e: InterruptedException) {
                logger.debug("${doorState.logPrefix}Database transfer monitoring interrupted")
                Thread.currentThread().interrupt()
            } catch (e: Exception) {
                if (isCommonException(e)) {
                    logger.info("${doorState.logPrefix}Unable to monitor database transfer: $e")
                } else {
                    logger.error("${doorState.logPrefix}Unable to monitor database transfer: $e", e)
                }
            } finally {
                // Runs however monitoring ended
                // (completed, failed, timed-out, disconnected, or interrupted).
                onDbTransferFinished(connection, controllerState, doorState)
            }
        }
    }

    /**
     * Handles the DB transfer completion event: clears the in-progress flag, checks if we missed
     * door events during the transfer window, and triggers a re-sync if any were detected.
     */
    private fun onDbTransferFinished(
        connection: GatewayConnection,
        controllerState: GatewayControllerState,
        doorState: DoorState,
    ) {
        // Cleared before the pending check, so the re-sync below can start a new transfer for this
        // door.
        doorState.dbTransferInProgress.set(false)

        // Check if we missed door updates during the transfer window
        if (doorState.dbSyncPending.compareAndSet(true, false)) {
            logger.info(doorState.logPrefix + "Pending sync detected - triggering re-sync")
            // Mark controller config as stale before re-syncing
            controllerState.configStale.set(true)
            // Runs on the monitor thread. If another sync holds the guard, syncAllDoors only marks
            // stale and the holder repeats.
            syncAllDoors(connection, controllerState)
        }
    }

    /**
     * Polls the REST API for the DB download status of a specific edge device. Returns null if the
     * query fails or the response can't be parsed.
     */
    private fun queryDbDownloadStatus(
        serialNumber: String,
        linkId: String,
        logPrefix: String,
    ): EdgeDeviceDbDownloadStatus? {
        val response =
            publisher?.sendRequestSync(serialNumber, "GET", "/edgeDevices/$linkId/dbDownloadStatus", timeoutMs = REQUEST_TIMEOUT_MS)
                ?: return null

        // Every failure returns null, and the monitor treats null as a reason to poll again.
        if (response.status != "200") {
            logger.debug("$logPrefix dbDownloadStatus query failed: status=${response.status}")
            return null
        }

        if (response.messageBody.isNullOrBlank()) {
            logger.warn("$logPrefix Empty dbDownloadStatus response body")
            return null
        }

        return try {
            AllegionEngageJsonApi.buildGson().fromJson(response.messageBody, EdgeDeviceDbDownloadStatus::class.java)
        } catch (e: Exception) {
            logger.warn("$logPrefix Error parsing dbDownloadStatus: $e")
            null
        }
    }

    /**
     * Queries edge device parameters via the REST API and returns the config portion (firmware
     * versions, lock params, etc.).
     *
     * GET /edgeDevices/{id}/params
     */
    private fun queryEdgeDeviceParams(
        serialNumber: String,
        linkId: String,
        logPrefix: String,
    ): EdgeDeviceParametersConfig? {
        logger.debug("$logPrefix Querying edge device params for $linkId")
        val response =
            publisher?.sendRequestSync(serialNumber, "GET", "/edgeDevices/$linkId/params", timeoutMs = REQUEST_TIMEOUT_MS)
                ?: return null

        // Null on any failure. Callers pass it on as missing parameters and still build their
        // requests.
        if (response.status != "200") {
            logger.warn("$logPrefix Edge device params query failed: status=${response.status}")
            return null
        }

        logger.debug("$logPrefix Edge device params response for $linkId: ${response.messageBody}")

        if (response.messageBody.isNullOrBlank()) {
            logger.warn("$logPrefix Empty edge device params response body")
            return null
        }

        return try {
            val container =
                AllegionEngageJsonApi.buildGson().fromJson(response.messageBody, EdgeDeviceParametersContainer::class.java)
            container?.edgeDevice?.config
        } catch (e: Exception) {
            logger.warn("$logPrefix Error parsing edge device params: $e")
            null
        }
    }

    /**
     * Updates [doorState] fields from an [EdgeDeviceParametersConfig].
     */
    private fun updateDoorStateFromParams(
        doorState: DoorState,
        config: EdgeDeviceParametersConfig?,
    ) {
        if (config == null) return

        // When firmwareVersions is present, all seven fields are overwritten together, nulls
        // included; an absent block leaves them untouched.
        config.firmwareVersions?.let { fw ->
            doorState.firmwareVersion = fw.main
            doorState.credReaderFirmwareVersion = fw.credReader
            doorState.lockFirmwareVersion = fw.lock
            doorState.mainBootloaderVersion = fw.mainBootloader
            doorState.credReaderBootloaderVersion = fw.credReaderBootloader
            doorState.bleFirmwareVersion = fw.ble
            doorState.wifiFirmwareVersion = fw.wifi
        }

        // Only the lock serial is taken from lockParameters.
        config.lockParameters?.let { params ->
            doorState.serialNumber = params.lockSerialNum
        }
    }

    // ---------------------------------------------------------------------------
    // Door Actions
    // ---------------------------------------------------------------------------

    override fun doorMomentaryUnlock_singleDev(
        sessionHolder: SessionHolder,
        door: Door,
        params: DoorMomentaryUnlockDevActionParams?,
    ) {
        val (serialNumber, controllerState, doorState) = lookupDoorState(door)
        // Checks run on the caller's thread, so the action fails visibly when the door is unmapped
        // or the gateway is down. The command is sent asynchronously and its failures are only
        // logged.
        val linkId = doorState.linkId ?: throw DoorOfflineException("Door not synced with gateway yet")

        if (!controllerState.connected) throw DoorOfflineException()

        executor?.submit {
            try {
                sendLockControlCommand(serialNumber, linkId, LockState_State.MOMENTARY_UNLOCK)
            } catch (e: Exception) {
                if (isCommonException(e)) {
                    logger.info(doorState.logPrefix + "Unable to send unlock command: $e")
                } else {
                    logger.error(doorState.logPrefix + "Unable to send unlock command: $e", e)
                }
            }
        }
    }

    /**
     * Resolves the (serialNumber, controllerState, doorState) triple for [door]. Shared by
     * [doorMomentaryUnlock_singleDev], [doorResync_singleDev] and [doorSoftwareUpdate_singleDev].
     *
     * The door must have a Controller as physical parent. For standard doors the serialNumber is
     * taken from that Controller's external id; for RC doors it is read from the door's own
     * external id instead. Caller is responsible for the `linkId` / `connected` checks that are
     * appropriate for its particular action.
     */
    private fun lookupDoorState(door: Door): Triple<String, GatewayControllerState, DoorState> {
        // The parent must be a Controller for both kinds of door, even though an RC door takes its
        // serial from itself.
        val controller =
            door.physicalParent as? Controller
                ?: throw IllegalStateException("Door has no controller parent")
        val isRCDoor = door.devMod in RC_DOOR_DEV_MODS
        // Example: an RC door with externalId 'ab12' resolves the state under 'AB12', while a
        // gateway door uses its controller's id.
        val serial =
            if (isRCDoor) {
                // RC door: serial lives on the door's own externalId.
                (
                    door.externalId
                        ?: throw IllegalStateException("RC door has no serial number (externalId)")
                ).uppercase()
            } else {
                (
                    controller.externalId
                        ?: throw IllegalStateException("Controller has no serial number (externalId)")
                ).uppercase()
            }
        val controllerState =
            getControllerStateForSerial(serial)
                ?: throw DoorOfflineException("No controller state for $serial")
        val doorState =
            controllerState.getDoorStateByDoorUnid(door.unid)
                ?: throw IllegalStateException("No door state for door ${door.unid}")
        return Triple(serial, controllerState, doorState)
    }

    override fun doorResync_singleDev(
        sessionHolder: SessionHolder,
        door: Door,
    ) {
        logger.info(Logging.logPrefix(door) + " doorResync_singleDev: ${DoorRef(door)}")
        val (serial, controllerState, doorState) = lookupDoorState(door)
        if (!controllerState.connected) throw DoorOfflineException()
        // linkId is only checked here; syncDoor reads it again.
        doorState.linkId ?: throw DoorOfflineException("Door not synced with gateway yet")
        // The connection is looked up by the long serial form. A missing connection throws even
        // when the state is marked connected.
        val connection = getConnectionForSerial(serial) ?: throw NoConnectionException(serial)

        executor?.submit {
            try {
                syncDoor(connection, controllerState, doorState)
            } catch (e: Exception) {
                if (isCommonException(e)) {
                    logger.info(doorState.logPrefix + "Unable to resync door: $e")
                } else {
                    logger.error(doorState.logPrefix + "Unable to resync door: $e", e)
                }
            }
        }
    }

    override fun controllerResync_singleDev(
        sessionHolder: SessionHolder,
        controller: Controller,
    ) {
        logger.info(
            Logging.logPrefix(controller) + " controllerResync_singleDev: ${Logging.toRefString(controller)}",
        )
        val serial = (
            controller.externalId
                ?: throw IllegalStateException("Controller has no serial number (externalId)")
        ).uppercase()
        val controllerState =
            getControllerStateForSerial(serial)
                ?: throw DoorOfflineException("No controller state for $serial")
        if (!controllerState.connected) throw DoorOfflineException()
        val connection = getConnectionForSerial(serial) ?: throw NoConnectionException(serial)

        // Mark controller config as stale before re-syncing
        controllerState.configStale.set(true)
        executor?.submit {
            try {
                syncAllDoors(connection, controllerState)
            } catch (e: Exception) {
                if (isCommonException(e)) {
                    logger.info(controllerState.logPrefix + "Unable to resync controller: $e")
                } else {
                    logger.error(controllerState.logPrefix + "Unable to resync controller: $e", e)
                }
            }
        }
    }

    override fun doorSoftwareUpdate_singleDev(
        sessionHolder: SessionHolder,
        door: Door,
        params: SoftwareUpdateDevActionParams,
    ) {
        val softwareUpdate = params.softwareUpdate ?: throw IllegalArgumentException("Missing SoftwareUpdate")
        logger.info(
            Logging.logPrefix(door) + " doorSoftwareUpdate_singleDev: ${DoorRef(door)}" +
                " softwareUpdate=${softwareUpdate.name} version=${softwareUpdate.versionNumber}",
        )

        // Arm this door's ASAP software update policy so it can be pushed later if the gateway
        // is offline now.
        AllegionEngageDriver.upsertSoftwareUpdateAsapPolicy(sessionHolder, door, softwareUpdate)

        // lookupDoorState handles both RC doors and doors under a controller.
        val (serialNumber, controllerState, doorState) = lookupDoorState(door)
        if (!controllerState.connected) {
            // Policy is already armed; it will be pushed on the next gateway reconnect.
            logger.info(controllerState.logPrefix + "Gateway not connected; pending policy will be pushed on next gateway reconnect")
            return
        }
        val connection = getConnectionForSerial(controllerState.serialNumber)
        if (connection == null) {
            logger.info(
                controllerState.logPrefix + "No active connection; pending policy will be " +
                    "pushed on next gateway reconnect",
            )
            return
        }

        // The gateway-wide path pushes URLs for every pending door, not only this one.
        if (GatewayFeature.LOCK_FIRMWARE_UPGRADE in (controllerState.gatewayFeatures ?: emptySet())) {
            // Gateway supports lock firmware upgrades: push all pending lock firmware URLs.
            pushPendingLockFirmwareUrls(connection, controllerState, sessionHolder.getOrOpenSession())
            return
        }

        // Otherwise push the firmware URL in the lock's edge device config.
        pushFirmwareViaEdgeDeviceConfig(controllerState, doorState, serialNumber, door, softwareUpdate)
    }

    /**
     * Per-lock firmware delivery path: unless the door already reports the target version, push
     * the firmware URL to the lock via its edge device config.
     */
    private fun pushFirmwareViaEdgeDeviceConfig(
        controllerState: GatewayControllerState,
        doorState: DoorState,
        serialNumber: String,
        door: Door,
        softwareUpdate: SoftwareUpdate,
    ) {
        val linkId = doorState.linkId ?: throw DoorOfflineException("Door not synced with gateway yet")

        if (!controllerState.connected) throw DoorOfflineException()

        // Skip the push if the door already reports the target firmware version.
        if (softwareUpdate.versionNumber == doorState.firmwareVersion && softwareUpdate.versionNumber != null) {
            logger.info("${doorState.logPrefix}Door firmware version ${doorState.firmwareVersion} matches target, nothing to update")
            return
        }

        // Build firmware URL: http://{host}{PATH}{firmwareDeviceModelName}_{versionNumber}_{filename}
        // Hosts ending in .lockwebserv.com serve at /firmware-container/, all others at /fw/.
        val updateHost = daemonGlobals?.daemonConfig?.allegionEngageDriverConfig?.firmwareUpdateHost
            ?: throw IllegalStateException("No firmware update host configured")
        val deviceModel = Domain2AllegionEngage.fromDevMod(door.devMod)
            ?: throw UnconvertableDomainObjectException("Cannot convert DevMod ${door.devMod} to DeviceModel")
        val deviceModelName = deviceModel.getFirmwareDeviceModelName()
        // Example: model name M, version '3.1' and filename 'lock.bin' give 'M_3.1_lock.bin'.
        val firmwareFilename = "${deviceModelName}_${softwareUpdate.versionNumber}_${softwareUpdate.filename}"
        val urlPath = if (updateHost.endsWith(".lockwebserv.com")) "/firmware-container/" else "/fw/"
        val firmwareUrl = "http://$updateHost$urlPath$firmwareFilename"
        logger.info(doorState.logPrefix + "Firmware update URL (legacy per-lock path): $firmwareUrl")

        val config = Config()
        config.firmwareUrl = firmwareUrl
        config.firmwareDownloadTime = EngageDateTime("0")
        config.firmwareImplementTime = EngageDateTime("0")

        // PUT /edgeDevices/{id}/config with a ConfigRequest wrapper.
        val request =
            ConfigRequest().apply {
                this.config = config
            }
        val gson = AllegionEngageJsonApi.buildGson()
        // The body is built on the caller's thread, so conversion errors reach the caller; only
        // the send is asynchronous.
        val body = gson.toJson(request)

        executor?.submit {
            try {
                // The serial is expanded to the 32-character form here, whereas the
                // connection-based paths pass the connection's serial as it was received.
                val response = publisher?.sendRequestSync(
                    expandSerialToLong(serialNumber.uppercase()), "PUT", "/edgeDevices/$linkId/config",
                    body, REQUEST_TIMEOUT_MS,
                )
                if (response == null) {
                    logger.error(doorState.logPrefix + "No response from firmware config update")
                } else if (response.status == "200" || response.status == "202") {
                    logger.info(doorState.logPrefix + "Firmware update initiated successfully")
                } else {
                    logger.error(doorState.logPrefix + "Firmware config update failed: status=${response.status}")
                }
            } catch (e: Exception) {
                if (isCommonException(e)) {
                    logger.info(doorState.logPrefix + "Unable to send firmware update: $e")
                } else {
                    logger.error(doorState.logPrefix + "Unable to send firmware update: $e", e)
                }
            }
        }
    }

    /**
     * Points the gateway at a firmware download URL through its general gateway config.
     * The request is sent asynchronously on the executor.
     */
    @Throws(Exception::class)
    override fun controllerSoftwareUpdate_singleDev(
        sessionHolder: z9.db.SessionHolder,
        controller: Controller,
        params: SoftwareUpdateDevActionParams
    ) {
        val softwareUpdate = params?.softwareUpdate ?: throw IllegalArgumentException("Missing SoftwareUpdate")

        val filename = softwareUpdate.filename ?: throw IllegalArgumentException("Missing SoftwareUpdate filename")
        val version = softwareUpdate.versionNumber

        logger.info("${Logging.logPrefix(controller)}controllerSoftwareUpdate_singleDev: ${ControllerRef(controller)} softwareUpdate=${softwareUpdate.name} version=${softwareUpdate.versionNumber}")

        // Get controller state for serial number
        val serialNumber = controller.externalId?.uppercase() ?: throw IllegalStateException("Controller has no serial number (externalId)")
        val controllerState = getControllerStateForSerial(serialNumber) ?: throw DoorOfflineException("No controller state for $serialNumber")
        if ( !controllerState.connected ) throw DoorOfflineException()

        val connection = getConnectionForSerial(serialNumber) ?: throw NoConnectionException(serialNumber)

        // Skip when the gateway already runs the target version
        if ( version != null && version == controllerState.firmwareVersion ) {
            logger.info( "${controllerState.logPrefix}Gateway firmware version ${controllerState.firmwareVersion} matches target, nothing to update" )
            return
        }

        val host = daemonGlobals?.daemonConfig?.allegionEngageDriverConfig?.firmwareUpdateHost
            ?: throw IllegalStateException("No firmware update host configured")

        val deviceModel = Domain2AllegionEngage.fromDevMod(controller.devMod)
            ?: throw UnconvertableDomainObjectException("Cannot convert DevMod ${controller.devMod} to DeviceModel")

        // Firmware path depends on the download host
        val deviceModelStr = deviceModel.firmwareDeviceModelName
        val fullFilename = "${deviceModelStr}_${softwareUpdate.versionNumber}_$filename"
        // Same host-dependent path choice as the per-lock firmware push.
        val firmwarePath = if ( host.endsWith(".lockwebserv.com") ) "/firmware-container/" else "/fw/"
        val firmwareUrl = "http://$host$firmwarePath$fullFilename"

        logger.info( "${controllerState.logPrefix}Gateway firmware update URL: $firmwareUrl" )

        // Build GatewayConfigGeneral with firmware URL and download/implement times
        val config = GatewayConfigGeneral()
        config.firmwareUrl = firmwareUrl

        // "0" for both download and implement time
        config.firmwareDownloadTime = EngageDateTime("0")
        config.firmwareImplementTime = EngageDateTime("0")

        // Wrap in GatewayConfig container
        val gatewayConfig = GatewayConfig()
        gatewayConfig.generalGatewayConfig = config

        val configContainer = GatewayConfigContainer()
        configContainer.gatewayConfig = gatewayConfig

        // Serialize to JSON
        val gson = AllegionEngageJsonApi.buildGson()
        val jsonBody = gson.toJson(configContainer)
        logger.debug( "${controllerState.logPrefix}Sending gateway firmware config: $jsonBody" )

        // Send PUT to /gateway/config
        val executor = executor ?: return
        executor.submit {
            try {
                val response = publisher?.sendRequestSync(
                    connection.serialNumber,
                    "PUT",
                    "/gateway/config",
                    jsonBody,
                    REQUEST_TIMEOUT_MS
                )

                if (response == null) {
                    logger.error("${controllerState.logPrefix}No response from gateway firmware config update")
                } else if (response.status != "200" && response.status != "204") {
                    logger.error("${controllerState.logPrefix}Gateway firmware config update failed: status=${response.status} body=${response.messageBody}")
                } else {
                    logger.info("${controllerState.logPrefix}Gateway firmware update initiated successfully")
                }
            } catch (e: Exception) {
                if (isCommonException(e)) {
                    logger.info("${controllerState.logPrefix}Unable to send gateway firmware update: $e")
                } else {
                    logger.error("${controllerState.logPrefix}Unable to send gateway firmware update: $e", e)
                }
            }
        }
    }

    override fun supportPolicyAssertions(): Boolean = true

    /**
     * Masking, bypass, arming and threatLvl go to the base implementation. Door mode is applied through
     * lock control on each affected door, using the door's effective door mode.
     */
    override fun executeDevAspectStatePolicyAssertion_Door(
        policy: Policy?,
        context: z9.drivers.policy.PolicyActionContext?,
        state: Boolean,
        assertion: z9.om.policy.DevAspectStatePolicyAssertion,
        sessionHolder: z9.db.SessionHolder,
        logPrefix: String
    ) {
        logger.info("${logPrefix}executeDevAspectStatePolicyAssertion_Door: state=$state assertion=${z9.util.Logging.devAspectStatePolicyAssertionToString(assertion)}")
        // An assertion can carry both kinds of state; base handling and door mode handling are not
        // exclusive.
        if (assertion.maskingState != null || assertion.isMaskingStateReset ||
            assertion.bypassState != null || assertion.isBypassStateReset ||
            assertion.armingState != null || assertion.isArmingStateReset ||
            assertion.threatLvl != null || assertion.isThreatLvlReset
        ) {
            logger.info("${logPrefix}executeDevAspectStatePolicyAssertion_Door: masking/bypass/arming/threatLvl state")
            super.executeDevAspectStatePolicyAssertion_Door(policy, context, state, assertion, sessionHolder, logPrefix)
        }
        if ((assertion.doorMode != null && !assertion.doorMode.isEmpty()) ||
            assertion.doorModeFromSchedLevel == true || assertion.isDoorModeReset
        ) {
            // doorMode is used only for logging. The lock state sent is taken from the door's
            // effective mode below.
            val doorMode: DoorMode? = when {
                assertion.isDoorModeReset -> null
                assertion.doorModeFromSchedLevel == true -> context?.schedLevel?.doorModeType?.let { CommonDoorModes.forDoorModeType(it) }
                else -> assertion.doorMode
            }
            logger.info("${logPrefix}executeDevAspectStatePolicyAssertion_Door: doorMode=${if (assertion.isDoorModeReset) "[Reset]" else z9.util.Logging.doorModeToString(doorMode)}")
            // SPECIFIC expressions resolve without a context; other expressions need the policy
            // context.
            val devs = when {
                assertion.devExpression?.type == DevExpressionType.SPECIFIC -> {
                    z9.drivers.policy.ExpressionEvaluator.getDevs(assertion.devExpression.generalDevRestriction, sessionHolder)
                }
                context != null -> {
                    z9.drivers.policy.ExpressionEvaluator.getDevs(context, assertion.devExpression, sessionHolder)
                }
                else -> {
                    logger.warn("${logPrefix}executeDevAspectStatePolicyAssertion_Door: context is null and devExpression is not SPECIFIC, cannot evaluate")
                    return
                }
            }
            val filteredDevs = z9.db.DbFacade.getDevOrMembers( devs, DevType.DOOR ) as Set<Door>
            // Adds the enabled door logical children of each enabled selected dev that were not
            // already selected. A disabled selection contributes no children but stays in the set.
            val doorsWithParentLevel = LinkedHashSet<Door>()
            for ( parentLevelDev in filteredDevs ) {
                if ( !parentLevelDev.enabled ) continue
                parentLevelDev.logicalChildren.forEach {
                    if ( it.enabled && it.devType == DevType.DOOR && !filteredDevs.contains(it) ) {
                        doorsWithParentLevel.add(it as Door)
                    }
                }
            }
            val doorsWithParentLevelExpanded = filteredDevs + doorsWithParentLevel
            doorsWithParentLevelExpanded.forEach { door ->
                val controller = ObjectModel.proxySafeCast(door.physicalParent, Controller::class.java)
                if ( controller == null ) {
                    logger.info( "${logPrefix}executeDevAspectStatePolicyAssertion_Door: skipping ${DevRef(door)}: physicalParent is not a Controller (${door.physicalParent?.javaClass?.simpleName})" )
                    return@forEach
                }
                val isRCDoor = RC_DOOR_DEV_MODS.contains( door.devMod )
                // RC doors are keyed by their own serial, other doors by their controller's.
                val serialNumber = (if (isRCDoor) door.externalId else controller.externalId)?.uppercase() ?: return@forEach
                val controllerState = getControllerStateForSerial( serialNumber ) ?: run {
                    logger.info( "${logPrefix}executeDevAspectStatePolicyAssertion_Door: skipping ${DevRef(door)}: no controller state for serial $serialNumber" )
                    return@forEach
                }
                val doorState = controllerState.getDoorStateByDoorUnid( door.unid ) ?: run {
                    logger.info( "${logPrefix}executeDevAspectStatePolicyAssertion_Door: skipping ${DevRef(door)}: no door state for unid ${door.unid}" )
                    return@forEach
                }
                if ( doorState.online != true ) { logger.info("${doorState.logPrefix}executeDevAspectStatePolicyAssertion_Door: skipping: door is not online"); return@forEach }
                val linkId = doorState.linkId ?: run {
                    logger.info("${doorState.logPrefix}executeDevAspectStatePolicyAssertion_Door: skipping: no linkId")
                    return@forEach
                }
                // Uses the effective door mode after all policies, so reset and schedule-level
                // assertions still send the mode that is in force now.
                val targetDoorMode = effectiveDevStateMgr.effectiveDoorMode( door )
                logger.info("${doorState.logPrefix}executeDevAspectStatePolicyAssertion_Door: targetDoorMode=${z9.util.Logging.doorModeToString(targetDoorMode)}")
                val lockState = Domain2AllegionEngage.toLockState_State( CommonDoorModes.doorModeToDoorModeType(targetDoorMode) )
                // Requests go through the door's coalescer instead of being sent directly; a null
                // coalescer (no executor) drops the request.
                val lockControlCoalescer = doorModeLockControl(doorState)
                lockControlCoalescer?.request( DoorModeLockControl( serialNumber, linkId, lockState) )
            }
        }
    }

    /**
     * Returns the door's lock control coalescer, creating it on first use; null when there is no executor.
     */
    private fun doorModeLockControl(doorState: DoorState) = doorState.doorModeLockControl ?:
        executor?.let {exec ->
            synchronized( doorState ) {
                // Double-checked creation under the DoorState monitor, so concurrent policy runs
                // share one coalescer per door.
                doorState.doorModeLockControl ?:
                LockControlCoalescer<DoorModeLockControl>(
                    exec,
                    { doorModeLockControl ->
                        sendLockControlCommand(
                            doorModeLockControl.serialNumber,
                            doorModeLockControl.linkId,
                            doorModeLockControl.lockState
                        )
                    },
                    { doorModeLockControl, attempt, ex ->
                        logger.warn("AllegionEngageWebSocketDriver.doorModeLockControl[${doorState.doorUnid}]: lockControl attempt $attempt for ${doorModeLockControl.serialNumber}/${doorModeLockControl.linkId} gateway busy: ${ex.message}")
                    },
                    { doorModeLockControl, ex ->
                        logger.error("AllegionEngageWebSocketDriver.doorModeLockControl[${doorState.doorUnid}]: setting lockControl ${doorModeLockControl.lockState} to ${doorModeLockControl.serialNumber}/${doorModeLockControl.linkId}: ${ex.message}", ex)
                    }
                ).also {
                    doorState.doorModeLockControl = it
                }
            }
        }

    private fun sendLockControlCommand(serialNumber: String, linkId: String, lockState: LockState_State) {
        logger.info("Sending lockControl $lockState to $serialNumber/$linkId")

        // Map LockState_State to the API's lock state name
        val lockStateName = when (lockState) {
            LockState_State.SECURE -> "secure"
            LockState_State.PASSAGE -> "passage"
            LockState_State.MOMENTARY_UNLOCK -> "momentaryUnlock"
            LockState_State.FROZEN_SECURE -> "frozenSecure"
            LockState_State.FROZEN_PASSAGE -> "frozenPassage"
            else -> lockState.name.lowercase()
        }

        // Example: MOMENTARY_UNLOCK sends nextLockState 'momentaryUnlock' inside
        // lockControl.lockState.
        val jsonBody = """{"lockControl":{"lockState":{"nextLockState":"$lockStateName"}}}"""

        val response = publisher?.sendRequestSync(
            expandSerialToLong(serialNumber.uppercase()),
            "PUT",
            "/edgeDevices/$linkId/lockControl",
            jsonBody,
            REQUEST_TIMEOUT_MS
        )

        if ( response != null ) {
            if ( !isLockControlAccepted(response.status) ) {
                logger.warn("Lock control command failed: status=${response.status}, body=${response.messageBody}")
                if (response.status == "503") {
                    // A 503 gets its own exception type, so callers can tell a busy gateway from
                    // other failures.
                    throw LockControlBusyException("Lock control command failed with status ${response.status}")
                } else {
                    throw RuntimeException("Lock control command failed with status ${response.status}")
                }
            } else if (response.status == "202") {
                logger.info("Lock control command cached by gateway for $serialNumber/$linkId, lock not connected, delivered on reconnect: ${response.messageBody}")
            } else {
                logger.info("Lock control command successful for $serialNumber/$linkId")
            }
        } else {
            throw IllegalStateException("Publisher not available")
        }
    }

    override fun onDbChanges(changes: List<DbChange>) {
        // Returns at once and processes the batch on the executor. Before run or after join the
        // changes are dropped.
        val exec = executor ?: return
        exec.submit {
            try {
                processDbChanges(changes)
            } catch (e: Exception) {
                logger.error("Error processing database changes: $e", e)
            }
        }
    }

    private fun processDbChanges(changes: List<DbChange>) {
        logger.info("onDbChanges: " + Logging.dbChangesToString(changes))
        val dbf = dbFacade ?: return

        var credOrSchedChanged = false
        val doorChanges = mutableListOf<DbChange>()
        val controllerChanges = mutableListOf<DbChange>()

        for (dbChange in changes) {
            val clazz = dbChange.clazz
            when {
                // Any credential, holder, schedule, layout or privilege change sets one flag for
                // the whole batch, so several such changes cause one resync per gateway.
                clazz == Cred::class.java ||
                        clazz == CredHolder::class.java ||
                        clazz == Sched::class.java ||
                        clazz == DataLayout::class.java ||
                        clazz == BasicDataLayout::class.java ||
                        clazz == DoorAccessPriv::class.java -> credOrSchedChanged = true

                clazz == Door::class.java -> {
                    doorChanges.add(dbChange)
                }

                clazz == Controller::class.java -> {
                    controllerChanges.add(dbChange)
                }
            }
        }

        // Controller changes are reconciled first, before credential and door changes.
        if (controllerChanges.isNotEmpty()) {
            // Reconciling first means that a gateway rebound in this batch is the state marked
            // stale below.
            val reconcileSession = dbf.openSessionNoCache()
            try {
                for (dbChange in controllerChanges) {
                    onControllerChange(dbChange, reconcileSession)
                }
            } finally {
                if (reconcileSession != null) {
                    dbf.closeSession(reconcileSession)
                }
            }
        }

        // If credential/schedule/data layout/priv data changed, mark all gateways stale
        if (credOrSchedChanged) {
            logger.info("Credential/schedule/data layout/privilege change detected - marking all gateways for resync")
            for (gwState in gatewayControllerStates.values) {
                // Disconnected gateways keep the stale flag; a later connect's link list query
                // marks stale and syncs anyway.
                gwState.configStale.set(true)
                if (gwState.connected) {
                    syncStaleDoorsForGateway(gwState)
                }
            }
        }

        // Door changes only push config; credential changes were covered by the stale sync above.
        if (doorChanges.isNotEmpty()) {
            val session = dbf.openSessionNoCache()
            try {
                for (dbChange in doorChanges) {
                    onDoorChange(dbChange, session)
                }
            } finally {
                if (session != null) {
                    dbf.closeSession(session)
                }
            }
        }
    }

    /**
     * Applies a controller database change to the cached gateway state map: a deleted or
     * disabled gateway controller has its state dropped, an enabled one is reconciled.
     * Controllers that are not gateways are ignored.
     */
    private fun onControllerChange(dbChange: DbChange, session: Session) {
        val unid = dbChange.unid ?: return

        // A DELETE carries no state to load - only release any matching gateway state.
        if (dbChange.op == DbChangeOp.DELETE) {
            // A DELETE carries no row to load, so matching is by unid against the cached states.
            dropGatewayControllerState(unid, "deleted")
            return
        }

        val controller = session.get(Controller::class.java, unid)
        // Missing rows and non-gateway controllers are ignored, so an integration controller
        // change leaves its gateways' states alone.
        if (controller == null || controller.devMod !in GATEWAY_CONTROLLER_DEV_MODS) {
            return
        }

        if (!controller.enabled) {
            dropGatewayControllerState(unid, "disabled")
            return
        }

        reconcileGatewayControllerState(session, controller)
    }

    /**
     * Releases the cached non-RC gateway state held for [controllerUnid], if any, and
     * quiesces it.
     */
    private fun dropGatewayControllerState(controllerUnid: Int, reason: String) {
        // Searches by unid outside the lock, then removes with remove(key, value) inside it, so a
        // state replaced in between is not dropped.
        val match = gatewayControllerStates.entries.firstOrNull {
            !it.value.isRC && it.value.controllerUnid == controllerUnid
        } ?: return
        synchronized(reconcileLock(match.key)) {
            if (gatewayControllerStates.remove(match.key, match.value)) {
                logger.info(match.value.logPrefix + "Gateway controller $reason - dropped its cached state for serial ${match.key}")
                refusedRebinds.remove(match.key)
                quiesceControllerState(match.value)
            }
        }
    }

    /**
     * Reconciles a gateway controller against its cached state: binds its serial to it
     * (see [bindSerialToGatewayController]) and, if the gateway for that serial is still
     * connected, re-runs the connect path on the executor against the new controller.
     */
    private fun reconcileGatewayControllerState(session: Session, controller: Controller) {
        val serialNumber = controller.externalId?.uppercase()
        if (serialNumber.isNullOrBlank()) {
            return
        }

        if (!bindSerialToGatewayController(session, controller, serialNumber)) {
            return
        }

        // A gateway that is still connected re-runs the connect path against the new controller.
        val connection = getConnectionForSerial(serialNumber) ?: return
        logger.info("$serialNumber is still connected - re-running the connect path against the new controller")
        // Re-running the connect path against the new state claims, loads the key and schedules
        // tasks for it; the old state was already quiesced in the bind.
        executor?.submit {
            try {
                handleGatewayConnected(connection)
            } catch (e: Exception) {
                logger.error("Error re-running the connect path for $serialNumber: $e", e)
            }
        }
    }

    /**
     * Decides whether [serialNumber] may be (re)bound to [controller] and, if so, loads the
     * controller's state for it. Returns false when the serial is already bound to this
     * controller, is held by an RC state or by another enabled gateway, when the controller
     * has no integration-controller parent, or when its state could not be loaded.
     */
    private fun bindSerialToGatewayController(session: Session, controller: Controller, serialNumber: String): Boolean = synchronized(reconcileLock(serialNumber)) {
        val existingState = gatewayControllerStates[serialNumber]
        // A repeated change for the same gateway leaves the bound state alone.
        if (existingState != null && !existingState.isRC
                && existingState.controllerUnid == controller.unid
        ) {
            // Already bound to this gateway (e.g. a follow-up change for the same controller).
            return@synchronized false
        }

        // Never rebind away from an RC-managed state for this serial.
        if (existingState != null && existingState.isRC) {
            if (shouldLogRefusedRebind(serialNumber, controller.unid)) {
                logger.warn("${existingState.logPrefix}Serial $serialNumber is held by an RC state; not rebinding it to gateway ${Logging.toRefString(controller)}")
            }
            return@synchronized false
        }

        // Never rebind away from a different enabled gateway carrying the same serial.
        if (existingState != null && isGatewayForSerial(session, existingState.controllerUnid, serialNumber)) {
            if (shouldLogRefusedRebind(serialNumber, controller.unid)) {
                logger.error("${existingState.logPrefix}Duplicate gateway serial number detected: $serialNumber is also carried by ${Logging.toRefString(controller)} - refusing to rebind away from unid=${existingState.controllerUnid}")
            }
            return@synchronized false
        }

        // A gateway is only loaded when it sits under an integration controller.
        if (!hasIntegrationControllerParent(controller)) {
            if (shouldLogRefusedRebind(serialNumber, controller.unid)) {
                logger.error("${Logging.logPrefix(controller)}Gateway ${Logging.toRefString(controller)} carrying serial $serialNumber has an invalid " +
                        "parent (expected integration controller) - not loading it${if (existingState != null) "; keeping the state bound to unid=${existingState.controllerUnid}" else ""}")
            }
            return@synchronized false
        }

        // Replace the existing state - only if it is still the one in the map - and quiesce it.
        if (existingState != null) {
            // remove(key, value) fails if the entry was already replaced, and then this bind gives
            // up.
            if (!gatewayControllerStates.remove(serialNumber, existingState)) {
                return@synchronized false
            }
            logger.info("${existingState.logPrefix}Gateway serial $serialNumber was re-created as ${Logging.toRefString(controller)} - rebinding from unid=${existingState.controllerUnid} to unid=${controller.unid}")
            quiesceControllerState(existingState)
        }

        // Bind only if the controller's state could be loaded.
        loadGatewayController(session, controller) ?: return@synchronized false

        refusedRebinds.remove(serialNumber)
        true
    }

    /** Whether [controllerUnid] names an enabled gateway carrying [serialNumber]. */
    private fun isGatewayForSerial(session: Session, controllerUnid: Int, serialNumber: String): Boolean {
        val controller = session.get(Controller::class.java, controllerUnid) ?: return false
        // All three must hold: enabled, a gateway DevMod, and an upper-cased externalId equal to
        // the serial.
        return controller.enabled &&
                controller.devMod in GATEWAY_CONTROLLER_DEV_MODS &&
                controller.externalId?.uppercase() == serialNumber
    }

    /**
     * Whether a gateway controller's physical parent is an integration controller.
     * A missing parent counts as invalid.
     */
    private fun hasIntegrationControllerParent(controller: Controller): Boolean {
        // A parent that is not a Controller counts as invalid, just like a missing one.
        val parent = ObjectModel.proxySafeCast(controller.physicalParent, Controller::class.java)
            ?: return false
        return parent.devMod == INTEGRATION_CONTROLLER_DEV_MOD
    }

    /**
     * Logs a gateway controller lookup failure at the right severity: for a discarded state
     * ([GatewayControllerState.discarded]) only at debug; otherwise at error when [isError]
     * is set, else as a warning.
     */
    private fun logGatewayControllerNotFound(
        controllerState: GatewayControllerState,
        isError: Boolean,
    ) {
        val message = controllerState.logPrefix +
                "Gateway controller not found: unid=" + controllerState.controllerUnid
        // Discarded states log at debug, because a dropped or rebound state's controller can
        // legitimately be gone.
        when {
            controllerState.discarded -> logger.debug(
                "$message - this state was discarded")
            isError -> logger.error(message)
            else -> logger.warn(message)
        }
    }

    /**
     * Records [controllerUnid] as the refused controller for [serialNumber] and returns true
     * when it differs from the one recorded before, so a stable condition is reported only once.
     */
    private fun shouldLogRefusedRebind(serialNumber: String, controllerUnid: Int): Boolean {
        // Example: refusing unid 7 for serial S logs; refusing 7 again is silent; refusing 9 logs
        // and records 9.
        return refusedRebinds.put(serialNumber, controllerUnid) != controllerUnid
    }

    /** Marks a state discarded, stopping its schedules and presenting it as offline. */
    private fun quiesceControllerState(controllerState: GatewayControllerState) {
        // discarded is set first, so a connect path running concurrently sees it and stops before
        // servicing.
        controllerState.discarded = true
        controllerState.connected = false
        controllerState.activeConnection.set(null)
        controllerState.statusPollTask?.cancel(false)
        controllerState.statusPollTask = null
        controllerState.timeSyncTask?.cancel(false)
        controllerState.timeSyncTask = null
        controllerState.lockTimeSyncTask?.cancel(false)
        controllerState.lockTimeSyncTask = null
        // Best-effort release of the servicing claim.
        try {
            releaseForServicing(controllerState, "controllerNoLongerCurrent")
        } catch (e: Exception) {
            logger.info(controllerState.logPrefix + "Unable to release servicing claim for a discarded state: " + e)
        }
    }

    /**
     * Handles a door database change: when the door is online on a connected gateway, its
     * configuration is pushed to the gateway.
     */
    private fun onDoorChange(dbChange: DbChange, session: Session) {
        // A DELETE's door is gone, so it ends here with a debug log.
        val door = session.get(Door::class.java, dbChange.unid)
        if (door == null) {
            logger.debug("onDoorChange: Door not found: " + dbChange.unid)
            return
        }
        logger.info(Logging.logPrefix(door) + " onDoorChange: " + DoorRef(door))
        val controller = door.physicalParent
        // A door whose parent is not a Controller is ignored.
        if (controller !is Controller) {
            return
        }
        val isRCDoor = door.devMod in RC_DOOR_DEV_MODS
        val serialNumber = if (isRCDoor) {
            door.externalId?.uppercase() ?: return
        } else {
            controller.externalId?.uppercase() ?: return
        }

        val controllerState = getControllerStateForSerial(serialNumber) ?: return
        val doorState = controllerState.getDoorStateByDoorUnid(door.unid) ?: return
        // Offline doors and disconnected gateways are skipped; their config arrives after the
        // connect-time database transfer completes.
        if (doorState.online != true || !controllerState.connected) {
            return
        }

        logger.info(doorState.logPrefix + "Door changed and is online - pushing config")
        val connection = getConnectionForSerial(serialNumber) ?: return
        executor?.submit {
            try {
                val linkId = doorState.linkId
                var hwStatusConfig: EdgeDeviceParametersConfig? = null
                if (linkId != null) {
                    // Queries the parameters so the rebuilt config reflects the device's current
                    // versions; null is passed on when the query fails.
                    hwStatusConfig = queryEdgeDeviceParams(connection.serialNumber, linkId, controllerState.logPrefix)
                }

                updateDoorStateFromParams(doorState, hwStatusConfig)

                var requestBody: String? = null
                val dbf = dbFacade
                if (dbf != null) {
                    // Reloaded in a new session on the worker thread, because the caller's session
                    // is closed once processDbChanges finishes.
                    val session = dbf.openSessionNoCache()
                    if (session != null) {
                        try {
                            val freshDoor = session.get(Door::class.java, door.unid)
                            if (freshDoor == null) {
                                requestBody = null
                            } else {
                                val cfg: Config? = Domain2AllegionEngage.toConfig(freshDoor, hwStatusConfig, engageDriverConfig)
                                // Wrap the config in a ConfigRequest
                                val configReq = ConfigRequest()
                                configReq.config = cfg
                                val gson = AllegionEngageJsonApi.buildGson()
                                requestBody = gson.toJson(configReq)
                            }
                        } finally {
                            dbFacade?.closeSession(session)
                        }
                    }
                }
                if (requestBody != null) {
                    requestBody?.let { body ->
                        if (linkId != null) {
                            logger.info(doorState.logPrefix + "Pushing door configuration to $linkId")
                            logger.debug("${doorState.logPrefix}Config JSON: ${body.take(500)}...")

                            val response = publisher?.sendRequestSync(connection.serialNumber, "PUT", "/edgeDevices/$linkId/config", body, REQUEST_TIMEOUT_MS)
                            if (response == null) {
                                logger.error(doorState.logPrefix + "No response from config push")
                                return@submit
                            }
                            // Both 200 and 202 count as success.
                            if (response.status == "200" || response.status == "202") {
                                logger.info(doorState.logPrefix + "Configuration pushed successfully")
                            } else {
                                logConfigPushFailure(doorState, response)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                if (isCommonException(e)) {
                    logger.info(doorState.logPrefix + "Unable to push config after door change: " + e)
                } else {
                    logger.error(doorState.logPrefix + "Unable to push config after door change: " + e, e)
                }
            }
        }
    }

    private fun syncStaleDoorsForGateway(controllerState: GatewayControllerState) {
        // Try to acquire sync lock - if already syncing, just ensure stale flag is set
        if (!controllerState.syncInProgress.compareAndSet(false, true)) {
            controllerState.configStale.set(true)
            logger.debug(controllerState.logPrefix + "Sync already in progress, marked stale for re-sync")
            return
        }

        // Check stale flag after acquiring lock - if no changes, release lock and return
        if (!controllerState.configStale.get()) {
            controllerState.syncInProgress.set(false)
            return
        }

        // Each early return releases the guard it just took.
        if (!controllerState.connected) {
            controllerState.syncInProgress.set(false)
            return
        }

        val connection = getConnectionForSerial(controllerState.serialNumber)
        if (connection == null) {
            controllerState.syncInProgress.set(false)
            return
        }

        // Clear the stale flag now that we're going to sync
        controllerState.configStale.set(false)
        logger.info(controllerState.logPrefix + "Syncing stale config to online doors")

        // Unlike syncAllDoors, the iteration runs on the executor, and the guard stays held until
        // that task finishes even though the caller has already returned.
        executor?.submit {
            try {
                // Snapshot doorStates to avoid ConcurrentModificationException during iteration.
                for (doorState in controllerState.getDoorStatesCopy()) {
                    if (stopping) {
                        logger.info(controllerState.logPrefix + "Driver stopping - aborting stale config sync")
                        break
                    }
                    if (doorState.linkId != null) {
                        // Skip offline doors - they can't receive commands
                        if (doorState.online != true) {
                            logger.debug(doorState.logPrefix + "Skipping sync - door offline")
                            continue
                        }
                        try {
                            syncDoor(connection, controllerState, doorState)
                        } catch (e: Exception) {
                            if (isCommonException(e)) {
                                logger.info(doorState.logPrefix + "Unable to sync door: " + e)
                            } else {
                                logger.error(doorState.logPrefix + "Unable to sync door: " + e, e)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                if (isCommonException(e)) {
                    logger.info(controllerState.logPrefix + "Unable to sync stale doors: " + e)
                } else {
                    logger.error(controllerState.logPrefix + "Unable to sync stale doors: " + e, e)
                }
            } finally {
                controllerState.syncInProgress.set(false)

                // If changes arrived during sync, trigger another sync cycle
                if (controllerState.configStale.get() && controllerState.connected && !stopping) {
                    logger.info(controllerState.logPrefix + "Changes detected during sync, triggering re-sync")
                    // Re-entry from finally takes the guard again and submits a new task instead
                    // of looping on this thread.
                    syncStaleDoorsForGateway(controllerState)
                }
            }
        }
    }
}

/**
 * Value holder for a tag change: reader link id and serial, plus optional tag link and change
 * type. Data class equality compares all four fields.
 */
data class TagChangeEvent(
    val readerLinkId: String,
    val serialNumber: String,
    val tagLinkId: String? = null,
    val changeType: String? = null
)
/**
 * Value holder for a controller config change, keyed by serial with an optional controller link
 * and change type.
 */
data class ControllerConfigChangeEvent(
    val serialNumber: String,
    val controllerLinkId: String? = null,
    val changeType: String? = null
)
/**
 * Value holder for an access group association change on a reader link, with optional group id and
 * change type.
 */
data class AccessGroupAssociationChangeEvent(
    val readerLinkId: String,
    val serialNumber: String,
    val accessGroupId: String? = null,
    val changeType: String? = null
)
/**
 * Value holder for a door mode status event; isStateful defaults to true when not given.
 */
data class DoorModeStatusEvent(
    val serialNumber: String,
    val linkId: String,
    val reqID: String? = null,
    val isStateful: Boolean = true
)

/**
 * Value holder for a door mode event, with optional controller link and mode text.
 */
data class DoorModeEvent(
    val serialNumber: String,
    val controllerLinkId: String? = null,
    val mode: String? = null
)
