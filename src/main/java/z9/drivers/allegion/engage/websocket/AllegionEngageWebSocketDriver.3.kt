package z9.drivers.allegion.engage.websocket

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.eclipse.jetty.websocket.api.Callback
import org.eclipse.jetty.websocket.api.StatusCode
import z9.config.AllegionEngageWebSocketDriverConfig
import z9.db.EvtBuilder
import z9.drivers.DriverBase
import z9.drivers.UnknownDeviceRejectedTracker
import z9.drivers.allegion.engage.AllegionEngageJsonApi
import z9.drivers.allegion.engage.json.EdgeDeviceLinkListResult
import z9.drivers.allegion.engage.json.enums.LinkCommStatus
import z9.drivers.allegion.engage.json.enums.SignalQuality
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.CommState
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver : DriverBase() {
    private var config: AllegionEngageWebSocketDriverConfig? = null
    private var executor: ScheduledExecutorService? = null
    private var publisher: AllegionEngageWebSocketPublisher? = null

    // Tracks gateway/RC connections rejected because no matching controller/door is in the DB.
    private val unknownDeviceRejectedTracker = UnknownDeviceRejectedTracker()

    private fun closeUnknownDeviceConnection(
        connection: GatewayConnection,
        kind: String,
        missingEntity: String,
        evtCode: EvtCode,
        devType: DevType,
    ) {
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
        if (connection.connectionType == ConnectionType.RC) {
            handleRCConnected(connection)
            return
        }

        val serialNumber = connection.serialNumber
        logger.info("Gateway connected: $serialNumber")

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
        if (siteKeyBytes == null) {
            logger.error("${controllerState.logPrefix}No site key available for $serialNumber; cannot sync")
            return
        }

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
        if (controllerState.discarded) {
            logger.info("${controllerState.logPrefix}State was discarded before the connect path ran; not servicing it")
            return
        }
        controllerState.connected = true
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
                syncLockTimes(connection, controllerState, clearObservationsOnFailure = true)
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
        for (ds in controllerState.getDoorStatesCopy()) {
            ds.dbTransferInProgress.set(false)
            ds.dbSyncPending.set(false)
        }

        // Auto-assign the fixed RC link ID
        val doorState = controllerState.getDoorStatesCopy().firstOrNull()
        if (doorState != null && doorState.linkId == null) {
            doorState.linkId = "dev00000"
            logger.info("${controllerState.logPrefix}Assigned RC link ID: dev00000")
        }

        // Run initial RC sync in background
        executor?.submit {
            try {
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
        val intervalSeconds = config?.statusPollIntervalSeconds_NullSafe ?: 60
        logger.info("${controllerState.logPrefix}Scheduling status polling every $intervalSeconds seconds")

        controllerState.statusPollTask?.cancel(false)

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
            timeoutMs = 30000,
        ) ?: return
        if (response.status != "200") {
            logger.warn("${controllerState.logPrefix}Link list poll failed: status=${response.status}")
            return
        }

        val bodyStr = response.messageBody
        if (bodyStr.isNullOrBlank()) {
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
            doorState.signalQuality = when (link.signalQuality) {
                SignalQuality.POOR -> 33.0
                SignalQuality.FAIR -> 66.0
                SignalQuality.GOOD -> 100.0
                else -> null
            }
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
        val logFrom = controllerState?.logPrefix ?: "[$serialNumber] "
        logger.info("${logFrom}Gateway disconnected")
        if (controllerState != null) {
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

        when (event.source.lowercase()) {
            "gateway" -> processGatewayEvent(controllerState, event)

            "edgedevice" -> {
                when (event.eventType.lowercase()) {
                    "audit" -> {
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

    companion object {
        private val DEV_PLATFORM = DevPlatform.ALLEGION_ENGAGE_WEB_SOCKET
    }
}
