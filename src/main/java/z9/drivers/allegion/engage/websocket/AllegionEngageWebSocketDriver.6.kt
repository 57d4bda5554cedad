package z9.drivers.allegion.engage.websocket

import org.hibernate.Session
import z9.config.AllegionEngageWebSocketDriverConfig
import z9.db.DbFacade
import z9.db.devstatedelta.DataDelta
import z9.drivers.DriverBase
import z9.drivers.allegion.engage.AllegionEngageJsonApi
import z9.drivers.allegion.engage.Domain2AllegionEngage
import z9.drivers.allegion.engage.json.GatewayConfig
import z9.drivers.allegion.engage.json.GatewayConfigContainer
import z9.drivers.allegion.engage.json.GatewayDeviceInfoContainer
import z9.drivers.allegion.engage.json.enums.GatewayFeature
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import java.math.BigInteger
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * AllegionEngageWebSocketDriver - WebSocket-based driver for Allegion Engage gateways.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver() : DriverBase() {
    companion object {
        const val DEFAULT_GATEWAY_TIME_SYNC_INTERVAL_MINUTES = 60
        const val DEFAULT_LOCK_TIME_SYNC_INTERVAL_MINUTES = 1440  // 24 hours
    }

    //region Fields

    // Publisher for sending API requests to gateways
    private var publisher: AllegionEngageWebSocketPublisher? = null

    // Configuration
    private var config: AllegionEngageWebSocketDriverConfig? = null

    // Executor service for scheduled tasks
    private var executor: ScheduledExecutorService? = null

    //endregion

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
        accountUnid?.let {
            credSearch.add(org.hibernate.criterion.Restrictions.eq("account.unid", it))
        }
        return credSearch.list() as List<Cred>
    }

    private fun reverseBitsInByte(b: Byte): Byte {
        var result = 0
        for (i in 0 until 8) {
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
            timeoutMs = 30000L  // 30 second timeout
        )

        if (response == null) {
            return
        }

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
            val controller = session.get(Controller::class.java, controllerState.controllerUnid) as? Controller
            if (controller == null) {
                logGatewayControllerNotFound(controllerState, false)
                return
            }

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
                    val door = session.get(Door::class.java, doorState.doorUnid) as? Door ?: continue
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
        val edgeDeviceFwUrls = try {
            if (session == null) session = dbFacade.openSessionNoCache()
            val doors = ArrayList<Door>()
            for (doorState in controllerState.getDoorStatesCopy()) {
                val door = session.get(Door::class.java, doorState.doorUnid) as? Door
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
                gatewaySerialNumber = connection.serialNumber,
                method = "PUT",
                path = "/gateway/config",
                messageBody = requestBodyJson,
                timeoutMs = 30_000L
            )
            if (response == null) {
                logger.error("${controllerState.logPrefix}No response from lock firmware PUT")
                return
            }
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
        val syncIntervalMinutes = config?.getGatewayTimeSyncIntervalMinutes_NullSafe() ?: DEFAULT_GATEWAY_TIME_SYNC_INTERVAL_MINUTES

        // If interval is 0 or negative, disable periodic sync but log that it's disabled
        if (syncIntervalMinutes <= 0) {
            logger.info("${controllerState.logPrefix}Periodic gateway time sync disabled (gatewayTimeSyncIntervalMinutes=$syncIntervalMinutes); time is synced on connect only")
            return
        }

        logger.info("${controllerState.logPrefix}Scheduling gateway RTC re-sync every $syncIntervalMinutes minutes")

        // Cancel any existing scheduled task
        controllerState.timeSyncTask?.cancel(false)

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
}
