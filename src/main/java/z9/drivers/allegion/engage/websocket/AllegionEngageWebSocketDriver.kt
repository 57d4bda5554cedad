package z9.drivers.allegion.engage.websocket

import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.hibernate.Session
import z9.config.AllegionEngageDriverConfig
import z9.config.AllegionEngageWebSocketDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.UnknownDeviceRejectedTracker
import z9.drivers.allegion.engage.Domain2AllegionEngage
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.util.Logging

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver : DriverBase(logger)
{
    private val gatewayControllerStates = ConcurrentHashMap<String, GatewayControllerState>()

    private val refusedRebinds = ConcurrentHashMap<String, Int>()

    private val reconcileLocks = ConcurrentHashMap<String, Any>()

    private fun reconcileLock(serialNumber: String): Any =
        reconcileLocks.computeIfAbsent(serialNumber.uppercase()) { Any() }

    private var driverManagedStateDistributor: DriverManagedStateDistributor? = null

    var driverManagedStateDistributorOverride: DriverManagedStateDistributor? = null

    private fun commStateWriteLock(serialNumber: String): Any =
        commStateWriteLocks.computeIfAbsent(serialNumber.uppercase()) { Any() }

    private fun claimOrRenewForServicing(controllerState: GatewayControllerState, op: String): Boolean {
        val dmsd = driverManagedStateDistributor ?: return true
        val claimRef = if (controllerState.isRC) controllerState.rcClaimDevRef ?: controllerState.controllerRef
                       else controllerState.controllerRef
        return dmsd.claimOrRenew(claimRef, op)
    }

    private fun releaseForServicing(controllerState: GatewayControllerState, op: String) {
        val dmsd = driverManagedStateDistributor ?: return
        val claimRef = if (controllerState.isRC) controllerState.rcClaimDevRef ?: controllerState.controllerRef
                       else controllerState.controllerRef
        dmsd.release(claimRef, op)
    }

    private val unknownDeviceRejectedTracker = UnknownDeviceRejectedTracker()

    override fun isCommonException(e: Throwable?): Boolean {
        if (e is NoConnectionException)
            return true
        return super.isCommonException(e)
    }

    fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.daemonGlobals = daemonGlobals
        this.config = daemonGlobals.daemonConfig.allegionEngageWebSocketDriverConfig
        this.engageDriverConfig = daemonGlobals.daemonConfig.allegionEngageDriverConfig
        this.dbFacade = DbFacade(logger, daemonGlobals)
        this.driverManagedStateDistributor = driverManagedStateDistributorOverride ?: try {
            daemonGlobals.driverCoordinator.getDriverManagedStateDistributor(DEV_PLATFORM, javaClass.name)
        } catch (e: Exception) {
            logger.warn("Unable to obtain DriverManagedStateDistributor; servicing claims and the OFFLINE baseline will run unguarded: $e")
            null
        }

        logger.info("Starting AllegionEngageWebSocketDriver")

        val numThreads = config?.numExecutorThreads ?: 4
        executor = Executors.newScheduledThreadPool(numThreads) { r ->
            Thread(threadGroup, r, "AllegionEngageWebSocket-Executor").apply { isDaemon = true }
        }

        loadControllersWithTimeout()

        val pub = AllegionEngageWebSocketPublisher()
        pub.setSiteKeyProvider { serialNumber -> getSiteKeyForController(serialNumber)!! }
        pub.setLogPrefixProvider { serialNumber ->
            gatewayControllerStates[serialNumber]?.logPrefix ?: Logging.analysisCode(serialNumber)
        }
        pub.setOnGatewayConnected { conn -> handleGatewayConnected(conn) }
        pub.setOnGatewayDisconnected { serial -> handleGatewayDisconnected(serial) }
        pub.setOnEventReceived { conn, event -> handleGatewayEvent(conn, event) }
        pub.run(daemonGlobals, threadGroup)
        publisher = pub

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
        return if (serialNumber.length == 32) {
            serialNumber.substring(16)
        } else {
            serialNumber
        }
    }

    // A short serial is padded with 16 leading zeros to the 32-character form.
    private fun expandSerialToLong(serialNumber: String): String {
        return if (serialNumber.length == 32) {
            serialNumber
        } else {
            "0000000000000000$serialNumber"
        }
    }

    private fun getControllerStateForSerial(serialNumber: String): GatewayControllerState? {
        val normalized = normalizeSerialToShort(serialNumber.uppercase())
        return gatewayControllerStates[normalized]
    }

    private fun getConnectionForSerial(serialNumber: String): GatewayConnection? {
        val serial = serialNumber.uppercase()
        val longSerial = expandSerialToLong(serial)
        return publisher?.getConnection(longSerial)
    }

    fun stop() {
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
    }

    fun join(millis: Int) {
        if (!stopping)
            throw IllegalStateException("Not stopping")

        publisher?.join(millis)
        executor?.awaitTermination(millis.toLong(), TimeUnit.MILLISECONDS)

        publisher = null
        executor = null
    }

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
            future.cancel(true)
        } catch (e: InterruptedException) {
            logger.error("Controller loading interrupted: $e", e)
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

        try {
            session = facade.openSessionNoCache()

            val gatewayControllers = loadEnabledGatewayControllers(session!!)
            logger.info("Found ${gatewayControllers.size} enabled gateway controllers")
            for (controller in gatewayControllers) {
                try {
                    loadGatewayController(session!!, controller)
                } catch (e: Exception) {
                    logger.error("${Logging.logPrefix(controller)} Error loading gateway controller: $e", e)
                }
            }

            val rcDoors = loadEnabledRCDoorDevices(session!!)
            logger.info("Found ${rcDoors.size} enabled RC doors")
            for (rcDoor in rcDoors) {
                try {
                    loadRCDoorOnStartup(session!!, rcDoor)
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
        const val NAME = "AllegionEngageWebSocketDriver"
        val INTEGRATION_CONTROLLER_DEV_MOD = DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION

        val GATEWAY_CONTROLLER_DEV_MODS: Set<DevMod> = EnumSet.of(
            DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_GWE,
            DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_GWE2
        )

        val RC_DOOR_DEV_MODS: Set<DevMod> = Domain2AllegionEngage.RC_DOOR_DEV_MODS

        const val RC_LINK_ID = "dev00000"

        private val DEV_PLATFORM = DevPlatform.ALLEGION_ENGAGE

        private const val CLOSE_IN_TIME_AUDIT_DELTA_MILLIS = 1000L

        private const val HELD_CREDENTIAL_AUDIT_FLUSH_MARGIN_MILLIS = 500L

        private const val BASELINE_SCAN_INTERVAL_SECS = 60L
        private const val BASELINE_SCAN_INITIAL_DELAY_SECS = 5L
        private const val CLAIM_RENEW_INTERVAL_SECS = 5L

        @Volatile
        var testCredentialCallback: ((String, ByteArray) -> Unit)? = null
    }

    private val commStateWriteLocks = ConcurrentHashMap<String, Any>()

    private var publisher: AllegionEngageWebSocketPublisher? = null

    private var config: AllegionEngageWebSocketDriverConfig? = null
    private var engageDriverConfig: AllegionEngageDriverConfig? = null

    private var executor: ScheduledExecutorService? = null

    @Volatile
    private var stopping = false

    @Volatile
    private var siteKeyProviderOverride: ((String) -> ByteArray)? = null
}
