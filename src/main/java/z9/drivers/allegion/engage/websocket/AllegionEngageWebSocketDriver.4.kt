package z9.drivers.allegion.engage.websocket

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.hibernate.Criteria
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.allegion.engage.AllegionEngageJsonApi
import z9.drivers.allegion.engage.json.CredentialReportEntry
import z9.drivers.allegion.engage.json.EdgeDeviceAudit
import z9.drivers.allegion.engage.json.EdgeDeviceAudits
import z9.drivers.allegion.engage.json.WebSocketEngageSingleEdgeDeviceAudits
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.util.Logging

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver : DriverBase() {

    private var publisher: AllegionEngageWebSocketPublisher? = null
    private var executor: ScheduledExecutorService? = null

    // When non-null, supplies site key bytes for ensureSiteKeyLoaded before the database lookup.
    @Volatile
    private var siteKeyProviderOverride: ((String) -> ByteArray?)? = null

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
                val providerKey = siteKeyProviderOverride?.invoke(serialNumber)
                val key = providerKey ?: getSiteKeyBytesForSerialNumber(serialNumber)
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
            val externalId = normalizeSerialToShort(serialNumber.uppercase()).lowercase()

            val dev = DbFacade.findDevByExternalId(session, externalId, DevPlatform.ALLEGION_ENGAGE, DevType.DOOR)
            if (dev != null) {
                val site = dev.site
                if (site == null) {
                    logger.warn(Logging.logPrefix(dev) + " Missing site for Dev externalId=$externalId")
                    return null
                }
                return getSiteKeyBytes(session!!, site)
            }

            val criteria: Criteria = session.createCriteria(Controller::class.java)
                .add(Restrictions.eq("externalId", externalId))
                .add(Restrictions.eq("devPlatform", DevPlatform.ALLEGION_ENGAGE))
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
            return getSiteKeyBytes(session!!, site)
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

        val auditContainer = try {
            gson.fromJson(event.eventBody, WebSocketEngageSingleEdgeDeviceAudits::class.java)
        } catch (e: Exception) {
            logger.error(controllerState.logPrefix + "Error parsing audit event body: $e", e)
            return null
        }

        val edgeDeviceAudits = auditContainer.edgeDevice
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
     * back a credential audit, schedules its flush. Persistence failure skips the ack.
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
        try {
            session = dbFacade.openSessionNoCache()
            DbFacade.beginTransactionIfNotActive(session)

            val door = session.get(Door::class.java, doorState.doorUnid) as? Door
            if (door == null) {
                logger.warn(doorState.logPrefix + "Door not found in database: unid=${doorState.doorUnid}")
                return
            }

            // Non-null when a credential audit was held back for pairing with a later upload.
            val heldForNextUpload = saveAudits(door, audits, credentialReport, controllerState, doorState, session, !isFlush)

            DbFacade.flushAndCommit(session)

            // Flush-driven uploads are not acknowledged.
            val linkId = doorState.linkId
            if (!isFlush && linkId != null) acknowledgeAudits(controllerState, linkId)
            if (heldForNextUpload != null) scheduleHeldCredentialAuditFlush(controllerState, doorState)
        } catch (e: Exception) {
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
        val ex = executor
        doorState.heldCredentialAuditFlushTask = ex?.schedule({
            try {
                flushHeldCredentialAudit(controllerState, doorState)
            } catch (e: Exception) {
                logger.error(doorState.logPrefix + "Error flushing held credential audit: $e", e)
            }
        }, 1500L, TimeUnit.MILLISECONDS)
    }

    /**
     * Reports a still-held CREDENTIAL audit on its own, as a flush (not acknowledged).
     * Takes the audit lock: this runs from the scheduler thread and must not
     * interleave with a concurrent drain.
     */
    private fun flushHeldCredentialAudit(controllerState: GatewayControllerState, doorState: DoorState) {
        val dbFacade = this.dbFacade ?: return
        synchronized(doorState.auditLock) {
            val held = doorState.heldCredentialAudit ?: return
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
            val response = publisher?.sendRequestSync(
                expandSerialToLong(controllerState.serialNumber), "DELETE", "/edgeDevices/$linkId/audits", timeoutMs = 10000L)
            if (response == null) {
                logger.warn(controllerState.logPrefix + "Failed to acknowledge audits for linkId=$linkId: no publisher")
                return
            }
            if (response.status == "200" || response.status == "204") {
                logger.debug(controllerState.logPrefix + "Acknowledged audits for linkId=$linkId")
            } else {
                logger.warn(controllerState.logPrefix + "Failed to acknowledge audits for linkId=$linkId: status=${response.status}")
            }
        } catch (e: Exception) {
            logger.warn(controllerState.logPrefix + "Unable to acknowledge audits for linkId=$linkId: $e")
        }
    }

}
