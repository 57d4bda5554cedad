package z9.drivers.allegion.engage.websocket

import java.util.concurrent.ScheduledExecutorService
import z9.config.AllegionEngageWebSocketDriverConfig
import z9.db.SessionHolder
import z9.drivers.DoorOfflineException
import z9.drivers.DriverBase
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.allegion.engage.AllegionEngageDriver
import z9.drivers.allegion.engage.AllegionEngageJsonApi
import z9.drivers.allegion.engage.Domain2AllegionEngage
import z9.drivers.allegion.engage.json.Config
import z9.drivers.allegion.engage.json.ConfigRequest
import z9.drivers.allegion.engage.json.EdgeDeviceDbDownloadStatus
import z9.drivers.allegion.engage.json.EdgeDeviceParametersConfig
import z9.drivers.allegion.engage.json.EdgeDeviceParametersContainer
import z9.drivers.allegion.engage.json.EngageDateTime
import z9.drivers.allegion.engage.json.enums.GatewayFeature
import z9.drivers.allegion.engage.json.enums.LockState_State
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.softwareupdate.SoftwareUpdate
import z9.util.Logging
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver : DriverBase() {
    companion object {
        // Dev mods of RC doors, which carry their own serial number in externalId instead of
        // using the parent controller's.
        private val RC_DOOR_DEV_MODS = setOf(DevMod.RC_ENGAGE)

        /** Timeout for short-lived request/response operations. */
        private const val REQUEST_TIMEOUT_MS = 30_000L
    }

    /** WebSocket publisher used to send requests to gateways. */
    private var publisher: AllegionEngageWebSocketPublisher? = null

    /** Driver config. */
    private var config: AllegionEngageWebSocketDriverConfig? = null

    /** Executor for background gateway requests. */
    private var executor: ScheduledExecutorService? = null

    /**
     * Handles the DB transfer completion event: clears the in-progress flag, checks if we missed
     * door events during the transfer window, and triggers a re-sync if any were detected.
     */
    private fun onDbTransferFinished(
        connection: GatewayConnection,
        controllerState: GatewayControllerState,
        doorState: DoorState,
    ) {
        doorState.dbTransferInProgress.set(false)

        // Check if we missed door updates during the transfer window
        if (doorState.dbSyncPending.compareAndSet(true, false)) {
            logger.info(doorState.logPrefix + "Pending sync detected - triggering re-sync")
            // Mark controller config as stale before re-syncing
            controllerState.configStale.set(true)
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

        config.firmwareVersions?.let { fw ->
            doorState.firmwareVersion = fw.main
            doorState.credReaderFirmwareVersion = fw.credReader
            doorState.lockFirmwareVersion = fw.lock
            doorState.mainBootloaderVersion = fw.mainBootloader
            doorState.credReaderBootloaderVersion = fw.credReaderBootloader
            doorState.bleFirmwareVersion = fw.ble
            doorState.wifiFirmwareVersion = fw.wifi
        }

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
        val controller =
            door.physicalParent as? Controller
                ?: throw IllegalStateException("Door has no controller parent")
        val isRCDoor = door.devMod in RC_DOOR_DEV_MODS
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
            controllerState.getDoorStateByDoorUnid(door.unid.toInt())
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
        doorState.linkId ?: throw DoorOfflineException("Door not synced with gateway yet")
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
        val body = gson.toJson(request)

        executor?.submit {
            try {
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
}
