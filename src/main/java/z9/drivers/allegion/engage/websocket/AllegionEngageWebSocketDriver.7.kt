package z9.drivers.allegion.engage.websocket

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import org.hibernate.Session
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.config.AllegionEngageWebSocketDriverConfig
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.allegion.engage.AllegionEngageJsonApi
import z9.drivers.allegion.engage.Domain2AllegionEngage
import z9.drivers.allegion.engage.json.Config
import z9.drivers.allegion.engage.json.ConfigRequest
import z9.drivers.allegion.engage.json.EdgeDeviceLinkListResult
import z9.drivers.allegion.engage.json.EngageDateTime
import z9.drivers.allegion.engage.json.GatewayConfig
import z9.drivers.allegion.engage.json.GatewayConfigContainer
import z9.drivers.allegion.engage.json.GatewayConfigGeneral
import z9.drivers.allegion.engage.json.GatewayTimeResult
import z9.drivers.allegion.engage.json.enums.LinkCommStatus
import z9.drivers.allegion.engage.json.enums.SignalQuality
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.types.Controller
import z9.om.dev.types.Door

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver : DriverBase() {

    private var publisher: AllegionEngageWebSocketPublisher? = null
    private var config: AllegionEngageWebSocketDriverConfig? = null

    @Volatile private var stopping = false

    // ==================== LOCK TIME SYNC METHODS ====================

    /**
     * Syncs edge device clocks for all linked doors.
     * Pushes current server time to each edge device via the gateway config API.
     *
     * @param onlyIfDue if true, only sync doors whose last sync exceeds [AllegionEngageWebSocketDriverConfig.getLockTimeSyncIntervalMinutes_NullSafe]
     */
    private fun syncLockTimes(connection: GatewayConnection, controllerState: GatewayControllerState, onlyIfDue: Boolean = false) {
        val intervalMs = TimeUnit.MINUTES.toMillis(config?.getLockTimeSyncIntervalMinutes_NullSafe() ?: 1440)

        for (doorState in controllerState.getDoorStatesCopy()) {
            if (stopping || !controllerState.connected) return

            val linkId = doorState.linkId ?: continue

            if (onlyIfDue && doorState.lastLockTimeSyncMillis != 0L) {
                val elapsed = System.currentTimeMillis() - doorState.lastLockTimeSyncMillis
                if (elapsed < intervalMs) {
                    logger.debug(doorState.logPrefix + "Skipping lock clock sync - last synced ${elapsed / 60000} minutes ago")
                    continue
                }
            }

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
            val session = facade.openSessionNoCache()
            try {
                val door = session.get(Door::class.java, doorState.doorUnid) as? Door
                if (door != null) {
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
            30000L,
        )
        if (response == null) {
            logger.warn(doorState.logPrefix + "No response from lock clock sync")
        } else if (response.status != "200" && response.status != "202") {
            logConfigPushFailure(doorState, response)
        } else {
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
            30000L,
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
            timeoutMs = 30000L,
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
            val controller = session.get(Controller::class.java, controllerState.controllerUnid) as? Controller
            if (controller != null) {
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
            timeoutMs = 30000L,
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
            doorState.linkId = link.linkId
            doorState.online = link.linkCommStatus == LinkCommStatus.CONNECTED
            doorState.macAddress = link.macAddr

            // Set status fields from link list
            doorState.signalQuality = when (link.signalQuality) {
                SignalQuality.LOW -> 33.0
                SignalQuality.MEDIUM -> 66.0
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

}
