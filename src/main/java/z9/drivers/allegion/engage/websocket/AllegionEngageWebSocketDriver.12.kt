package z9.drivers.allegion.engage.websocket

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import z9.config.AllegionEngageDriverConfig
import z9.config.AllegionEngageWebSocketDriverConfig
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.allegion.engage.AllegionEngageJsonApi
import z9.drivers.allegion.engage.Domain2AllegionEngage
import z9.drivers.allegion.engage.UserIdTracker_SyncState
import z9.drivers.allegion.engage.json.ConfigRequest
import z9.drivers.allegion.engage.json.DbRequest
import z9.drivers.allegion.engage.json.EdgeDeviceParametersConfig
import z9.drivers.allegion.engage.json.enums.DatabaseDownloadStatus
import z9.drivers.sync.SyncStateTracker
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.state.CommActivityState
import z9.om.dev.types.Door
import z9.om.sync.SyncDestinationType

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
class AllegionEngageWebSocketDriver : DriverBase() {

    private var publisher: AllegionEngageWebSocketPublisher? = null
    private var config: AllegionEngageWebSocketDriverConfig? = null
    private var engageDriverConfig: AllegionEngageDriverConfig? = null
    private var executor: ScheduledExecutorService? = null

    @Volatile
    private var stopping = false

    /**
     * Schedule periodic RC status polling for a single serial number.
     */
    private fun scheduleRCStatusPolling(
        connection: GatewayConnection,
        controllerState: GatewayControllerState
    ) {
        val pollIntervalSeconds = config?.getStatusPollIntervalSeconds_NullSafe() ?: 60

        logger.info("${controllerState.logPrefix}Scheduling RC status polling every $pollIntervalSeconds seconds")

        // Cancel any existing poll task
        controllerState.statusPollTask?.cancel(false)

        // Schedule recurring status poll
        controllerState.statusPollTask = executor?.scheduleAtFixedRate(
            {
                try {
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
        val pendingSyncStateSpecs: List<SyncStateTracker.Sync2Spec>
        val capturedDbVersion: String?           // captured for forgetRetiredUserIds
        var capturedSyncStateTracker: SyncStateTracker? = null
        var capturedDoor: Door? = null          // non-null → push fresh door config after DB sync completes
        var capturedEdgeDeviceConfig: EdgeDeviceParametersConfig? = null
        val session = dbFacade.openSessionNoCache()
        try {
            val door = session.get(Door::class.java, doorState.doorUnid) as? Door ?: run {
                logger.warn("${doorState.logPrefix}Door not found in database: unid=${doorState.doorUnid}")
                return
            }
            capturedDoor = door
            capturedEdgeDeviceConfig = edgeDeviceConfig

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

        if (response.status != "200" && response.status != "202") {
            if (response.status == "503") {
                logger.warn("${doorState.logPrefix}Database sync deferred by gateway (busy): ${response.messageBody}")
            } else {
                logger.error("${doorState.logPrefix}Database sync failed: status=${response.status}, body=${response.messageBody}")
            }
            return
        }

        logger.info("${doorState.logPrefix}Database sync request accepted - starting background transfer monitoring")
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
                30000
            )

            if (response == null) {
                logger.error("${doorState.logPrefix}No response from config push")
                return
            }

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
        val pollIntervalMs = 10000L // 10 seconds
        val maxPollDurationMs = 3600000L // 60 minutes
        val startTime = System.currentTimeMillis()
        var lastLoggedPercent = -1
        var lastReportedCommActivityState: CommActivityState? = null

        executor?.submit {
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
                    if (commActivityState != lastReportedCommActivityState) {
                        reportCommActivityState(doorState, commActivityState)
                        lastReportedCommActivityState = commActivityState
                    }

                    // Check for completion or error states
                    when (status) {
                        DatabaseDownloadStatus.COMPLETE -> {
                            if (processPercent >= 100) {
                                logger.info("${doorState.logPrefix}Database transfer completed successfully")
                                reportCommActivityState(doorState, CommActivityState.IDLE)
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
                        DatabaseDownloadStatus.NO_PREVIOUS_DOWNLOAD_STATUS -> {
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

}
