package z9.drivers.allegion.engage.websocket

import java.util.concurrent.ScheduledExecutorService
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.allegion.engage.json.EdgeDeviceAudit
import z9.drivers.allegion.engage.json.enums.LockState_State
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver : DriverBase() {
    private var executor: ScheduledExecutorService? = null

    @Volatile
    private var stopping = false

    /** Test override for site key resolution. */
    @Volatile
    var siteKeyProviderOverride: ((String) -> ByteArray?)? = null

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

        executor?.submit {
            try {
                // Snapshot doorStates to avoid ConcurrentModificationException during iteration.
                for (doorState in controllerState.doorStatesCopy) {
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
                    syncStaleDoorsForGateway(controllerState)
                }
            }
        }
    }

    companion object {
        val INTEGRATION_CONTROLLER_DEV_MOD: DevMod = DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION
        val GATEWAY_CONTROLLER_DEV_MODS: Set<DevMod>
        val RC_DOOR_DEV_MODS: Set<DevMod>
        val DEV_PLATFORM: DevPlatform

        @JvmStatic
        @Volatile
        var testCredentialCallback: ((String, ByteArray) -> Unit)? = null

        private fun newReconcileLock(it: String): Any = Any()
        private fun newCommStateWriteLock(it: String): Any = Any()

        private fun resolveSiteKey(driver: AllegionEngageWebSocketDriver, serialNumber: String): ByteArray? {
            val override = driver.siteKeyProviderOverride
            if (override != null) {
                override(serialNumber)?.let { return it }
            }
            return driver.getSiteKeyBytesForSerialNumber(serialNumber)
        }

        private fun tryResolveLogPrefix(driver: AllegionEngageWebSocketDriver, serialNumber: String): String? {
            val state = driver.getControllerStateForSerial(serialNumber)
            if (state != null) {
                val prefix = state.logPrefix
                if (prefix != null) return prefix
            }
            return null
        }

        private fun resolveLogPrefix(driver: AllegionEngageWebSocketDriver, serialNumber: String): String {
            return tryResolveLogPrefix(driver, serialNumber) ?: "[${serialNumber}] "
        }

        private fun onGatewayConnected(driver: AllegionEngageWebSocketDriver, connection: GatewayConnection) {
            driver.handleGatewayConnected(connection)
        }

        private fun onGatewayDisconnected(driver: AllegionEngageWebSocketDriver, serialNumber: String) {
            driver.handleGatewayDisconnected(serialNumber)
        }

        private fun onGatewayEvent(driver: AllegionEngageWebSocketDriver, connection: GatewayConnection, event: GatewayEvent) {
            driver.handleEvent(connection, event)
        }

        private fun sendDoorModeLockControl(driver: AllegionEngageWebSocketDriver, command: DoorModeLockControl) {
            driver.sendLockControlCommand(command.serialNumber, command.linkId, command.lockState)
        }

        private fun logDoorModeBusyRetry(doorState: DoorState, command: DoorModeLockControl, attempt: Int, ignored: LockControlBusyException) {
            logger.warn(doorState.logPrefix + "Gateway busy for door mode command ${command.lockState}, retry $attempt")
        }

        private fun logDoorModeFailure(driver: AllegionEngageWebSocketDriver, doorState: DoorState, control: DoorModeLockControl, e: Exception) {
            if (driver.isCommonException(e)) {
                logger.info(doorState.logPrefix + "Unable to send door mode command: $e")
            } else {
                logger.error(doorState.logPrefix + "Unable to send door mode command: $e", e)
            }
        }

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
            val dt1 = a.time?.getTime(dateTimeZone)
            val dt2 = b.time?.getTime(dateTimeZone)

            if (dt1 == null || dt2 == null) return false

            val diffInMillis = dt2.millis - dt1.millis
            return abs(diffInMillis) <= 1000
        }

        private fun getTimeZone(door: Door): String? {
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
}

data class TagChangeEvent(
    val readerLinkId: String,
    val serialNumber: String,
    val tagLinkId: String? = null,
    val changeType: String? = null
)
data class ControllerConfigChangeEvent(
    val serialNumber: String,
    val controllerLinkId: String? = null,
    val changeType: String? = null
)
data class AccessGroupAssociationChangeEvent(
    val readerLinkId: String,
    val serialNumber: String,
    val accessGroupId: String? = null,
    val changeType: String? = null
)
data class DoorModeStatusEvent(
    val serialNumber: String,
    val linkId: String,
    val reqID: String? = null,
    val isStateful: Boolean = true
)

data class DoorModeEvent(
    val serialNumber: String,
    val controllerLinkId: String? = null,
    val mode: String? = null
)
data class DoorModeLockControl(
    val handleIn: Any,
    val serialNumber: String,
    val linkId: String,
    val lockState: LockState_State
)
