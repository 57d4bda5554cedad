package z9.drivers.allegion.engage.websocket

import java.util.concurrent.ConcurrentHashMap
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.drivers.DriverBase
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Site
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.util.Logging
import z9.xml.ControllerRef
import z9.xml.DevRef
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver : DriverBase() {

    companion object {
        /**
         * DevMod the physical parent of a gateway controller or RC door must have.
         */
        private val INTEGRATION_CONTROLLER_DEV_MOD: DevMod = DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION
        /**
         * DevMods accepted for gateway controllers.
         */
        private val GATEWAY_CONTROLLER_DEV_MODS: Set<DevMod> = setOf(
            DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_GATEWAY
        )
        /**
         * DevMods accepted for RC standalone doors.
         */
        private val RC_DOOR_DEV_MODS: Set<DevMod> = setOf(
            DevMod.DOOR_ALLEGION_ENGAGE_WIRELESS_DCP
        )
    }

    // ==================== Configuration ====================

    /**
     * External WebSocket publisher interface.
     *
     * @see AllegionEngageWebSocketPublisher
     */
    var publisher: AllegionEngageWebSocketPublisher? = null
        private set

    // ==================== Test Support ====================

    /**
     * Site key provider override for testing.
     */
    @Volatile
    private var siteKeyProviderOverride: ((String) -> ByteArray?)? = null

    // ==================== State ====================

    /**
     * Controller states by gateway serial number.
     * Thread-safe map for concurrent access.
     */
    private val gatewayControllerStates = ConcurrentHashMap<String, GatewayControllerState>()

    // ==================== Startup Loading ====================

    /**
     * Load an RC door on startup.
     *
     * RC doors are standalone devices whose externalId is the serial number.
     */
    private fun loadRCDoorOnStartup(session: Session, rcDoor: Door) {
        val logPrefix = Logging.logPrefix(rcDoor)
        logger.info("$logPrefix Loading RC door: ${Logging.toRefString(rcDoor)}")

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

        if (!GATEWAY_CONTROLLER_DEV_MODS.contains(controller.devMod)) {
            logger.error("$logPrefix Expected DevMod in $GATEWAY_CONTROLLER_DEV_MODS but got ${controller.devMod}")
            return null
        }

        val serialNumber = controller.externalId?.uppercase()
        if (serialNumber.isNullOrBlank()) {
            logger.error("$logPrefix Missing serial number (externalId field)")
            return null
        }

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
        if (gatewayControllerStates.containsKey(serialNumber)) {
            logger.error("$logPrefix Duplicate gateway serial number detected: $serialNumber -- refusing to overwrite existing state")
            return null
        }

        if (!hasIntegrationControllerParent(controller)) {
            logger.error("$logPrefix Gateway controller has invalid parent (expected integration controller): ${controller.physicalParent?.let { Logging.toRefString(it) } ?: "null"}")
            return null
        }

        val controllerState = GatewayControllerState(
            controllerUnid = controller.unid,
            controllerRef = ControllerRef(controller),
            serialNumber = serialNumber,
            siteKeyBytes = null,
            logPrefix = "$logPrefix${Logging.toRefString(controller)} "
        )

        val enabledDoors = controller.physicalChildren.orEmpty()
            .filter { it.devType == DevType.DOOR && it.enabled }

        for (doorEntity in enabledDoors) {
            val door = ObjectModel.proxySafeCast(doorEntity, Door::class.java) ?: continue
            val doorState = DoorState(
                doorUnid = door.unid,
                doorRef = DoorRef(door),
                doorExternalId = door.externalId,
                logPrefix = "${Logging.logPrefix(door)}${Logging.toRefString(door)} ",
            )
            controllerState.addDoorState(doorState)
            logger.debug("${doorState.logPrefix}Added door state for ${door.externalId}")
        }

        gatewayControllerStates[serialNumber] = controllerState

        logger.info("$logPrefix Loaded gateway controller with ${controllerState.doorStatesCopy.size} doors")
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
            val normalizedSerial = normalizeSerialToShort(serialNumber.uppercase())

            val criteria = session.createCriteria(Controller::class.java)
                .add(Restrictions.eq("externalId", normalizedSerial.lowercase()))
                .add(Restrictions.eq("devPlatform", DevPlatform.ALLEGION_ENGAGE))
                .add(Restrictions.`in`("devMod", GATEWAY_CONTROLLER_DEV_MODS))
                .add(Restrictions.eq("enabled", true))

            val controllers = criteria.list() as List<Controller>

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
            val normalizedSerial = normalizeSerialToShort(serialNumber.uppercase())

            val criteria = session.createCriteria(Door::class.java)
                .add(Restrictions.eq("externalId", normalizedSerial.lowercase()))
                .add(Restrictions.eq("devPlatform", DevPlatform.ALLEGION_ENGAGE))
                .add(Restrictions.`in`("devMod", RC_DOOR_DEV_MODS))
                .add(Restrictions.eq("enabled", true))

            val doors = criteria.list() as List<Door>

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
                    loadRCDoor(session!!, door)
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
        require(!gatewayControllerStates.containsKey(sn)) { "Duplicate RC serial number detected: $sn \u2014 refusing to overwrite existing state" }
        val parentController = ObjectModel.proxySafeCast(door.physicalParent, Controller::class.java)
        require(parentController != null && parentController.devMod == INTEGRATION_CONTROLLER_DEV_MOD) { "RC door has invalid parent (expected integration controller): ${door.physicalParent?.let { Logging.toRefString(it) } ?: "null"}" }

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
            doorExternalId = door.externalId,
            logPrefix = logPrefix,
        ).apply { linkId = "dev00000" }
        controllerState.addDoorState(doorState)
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
        return getControllerStateForSerial(serialNumber)?.let { if (!it.isRC) it else null }?.controllerUnid
    }

    /** Get gateway controller state by serial number. */
    fun getGatewayControllerState(serialNumber: String): GatewayControllerState? {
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
        val sn = serialNumber.uppercase()
        val state = GatewayControllerState(
            controllerUnid = 0, // Test controller
            controllerRef = ControllerRef(),
            serialNumber = sn,
            siteKeyBytes = siteKeyBytes,
            logPrefix = "[TEST:$sn] "
        )
        for ((index, doorExtId) in doorExternalIds.withIndex()) {
            state.addDoorState(DoorState(
                doorUnid = index + 1,
                doorRef = DoorRef(),
                doorExternalId = doorExtId,
                logPrefix = "[TEST:Door:$doorExtId] ",
            ))
        }
        gatewayControllerStates[sn] = state

        return state
    }

    /** Test-only: Directly acknowledge audits for a controller. */
    fun testAcknowledgeAudits(serialNumber: String, linkId: String): Boolean {
        val sn = normalizeSerialToShort(serialNumber.uppercase())
        val controllerState = gatewayControllerStates[sn]
        if (controllerState == null) {
            logger.warn("testAcknowledgeAudits: No controller state for $sn")
            return false
        }
        acknowledgeAudits(controllerState, linkId)
        return true
    }

}
