package z9.drivers.allegion.engage.websocket

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import org.hibernate.Session
import z9.config.AllegionEngageDriverConfig
import z9.config.AllegionEngageWebSocketDriverConfig
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.drivers.DriverBase
import z9.drivers.allegion.engage.AllegionEngageJsonApi
import z9.drivers.allegion.engage.Domain2AllegionEngage
import z9.drivers.allegion.engage.json.Config
import z9.drivers.allegion.engage.json.ConfigRequest
import z9.drivers.allegion.engage.json.EdgeDeviceParametersConfig
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sched.Sched
import z9.util.Logging
import z9.xml.DoorRef

/**
 * Allegion Engage websocket driver. Among other things it reacts to database changes to
 * controllers and doors, and keeps the cached gateway controller states in step with them.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver : DriverBase() {

    private var publisher: AllegionEngageWebSocketPublisher? = null
    private var config: AllegionEngageWebSocketDriverConfig? = null

    // ---- Shared config ----
    private var engageDriverConfig: AllegionEngageDriverConfig? = null

    // ---- Runtime state ----
    private var executor: ScheduledExecutorService? = null
    private val gatewayControllerStates = ConcurrentHashMap<String, GatewayControllerState>()

    // Suppresses repeat warnings when a gateway's serial keeps being held by a state
    // we cannot rebind away from (key = serial, value = the offending controller unid).
    private val refusedRebinds = ConcurrentHashMap<String, Int>()

    override fun onDbChanges(changes: List<DbChange>) {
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
            var reconcileSession = dbf.openSessionNoCache()
            try {
                for (dbChange in controllerChanges) {
                    onControllerChange(dbChange, reconcileSession!!)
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
                gwState.configStale.set(true)
                if (gwState.connected) {
                    syncStaleDoorsForGateway(gwState)
                }
            }
        }

        if (doorChanges.isNotEmpty()) {
            var session = dbf.openSessionNoCache()
            try {
                for (dbChange in doorChanges) {
                    onDoorChange(dbChange, session!!)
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
            dropGatewayControllerState(unid, "deleted")
            return
        }

        val controller = session.get(Controller::class.java, unid) as? Controller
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
        if (existingState != null && !existingState.isRC
                && existingState.controllerUnid == controller.unid
        ) {
            // Already bound to this gateway (e.g. a follow-up change for the same controller).
            return@synchronized false
        }

        // Never rebind away from an RC-managed state for this serial.
        if (existingState != null && existingState.isRC) {
            if (shouldLogRefusedRebind(serialNumber, controller.unid!!)) {
                logger.warn("${existingState.logPrefix}Serial $serialNumber is held by an RC state; not rebinding it to gateway ${Logging.toRefString(controller)}")
            }
            return@synchronized false
        }

        // Never rebind away from a different enabled gateway carrying the same serial.
        if (existingState != null && isGatewayForSerial(session, existingState.controllerUnid, serialNumber)) {
            if (shouldLogRefusedRebind(serialNumber, controller.unid!!)) {
                logger.error("${existingState.logPrefix}Duplicate gateway serial number detected: $serialNumber is also carried by ${Logging.toRefString(controller)} - refusing to rebind away from unid=${existingState.controllerUnid}")
            }
            return@synchronized false
        }

        // A gateway is only loaded when it sits under an integration controller.
        if (!hasIntegrationControllerParent(controller)) {
            if (shouldLogRefusedRebind(serialNumber, controller.unid!!)) {
                logger.error("${Logging.logPrefix(controller)}Gateway ${Logging.toRefString(controller)} carrying serial $serialNumber has an invalid " +
                        "parent (expected integration controller) - not loading it${if (existingState != null) "; keeping the state bound to unid=${existingState.controllerUnid}" else ""}")
            }
            return@synchronized false
        }

        // Replace the existing state - only if it is still the one in the map - and quiesce it.
        if (existingState != null) {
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
        val controller = session.get(Controller::class.java, controllerUnid) as? Controller ?: return false
        return controller.enabled &&
                controller.devMod in GATEWAY_CONTROLLER_DEV_MODS &&
                controller.externalId?.uppercase() == serialNumber
    }

    /**
     * Whether a gateway controller's physical parent is an integration controller.
     * A missing parent counts as invalid.
     */
    private fun hasIntegrationControllerParent(controller: Controller): Boolean {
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
        return refusedRebinds.put(serialNumber, controllerUnid) != controllerUnid
    }

    /** Marks a state discarded, stopping its schedules and presenting it as offline. */
    private fun quiesceControllerState(controllerState: GatewayControllerState) {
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
        val door = session.get(Door::class.java, dbChange.unid) as? Door
        if (door == null) {
            logger.debug("onDoorChange: Door not found: " + dbChange.unid)
            return
        }
        logger.info(Logging.logPrefix(door) + " onDoorChange: " + DoorRef(door))
        val controller = door.physicalParent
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
        val doorState = controllerState.getDoorStateByDoorUnid(door.unid!!) ?: return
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
                    hwStatusConfig = queryEdgeDeviceParams(connection.serialNumber, linkId, controllerState.logPrefix)
                }

                updateDoorStateFromParams(doorState, hwStatusConfig)

                var requestBody: String? = null
                val dbf = dbFacade
                if (dbf != null) {
                    val session = dbf.openSessionNoCache()
                    if (session != null) {
                        try {
                            val freshDoor = session.get(Door::class.java, door.unid) as? Door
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

                            val response = publisher?.sendRequestSync(connection.serialNumber, "PUT", "/edgeDevices/$linkId/config", body, 30000)
                            if (response == null) {
                                logger.error(doorState.logPrefix + "No response from config push")
                                return@submit
                            }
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

    companion object {
        private val INTEGRATION_CONTROLLER_DEV_MOD = DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION
        private val GATEWAY_CONTROLLER_DEV_MODS = setOf(
            DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_DAB,
            DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_DABRC,
        )
        private val RC_DOOR_DEV_MODS = setOf(
            DevMod.DOOR_ALLEGION_ENGAGE_LOCK,
            DevMod.DOOR_ALLEGION_ENGAGE_MAGLOCK,
            DevMod.DOOR_ALLEGION_ENGAGE_ELECSTRIKE,
            DevMod.DOOR_ALLEGION_ENGAGE_ELOCK,
            DevMod.DOOR_ALLEGION_ENGAGE_WIRELESS,
        )
    }
}
