package z9.drivers.allegion.engage.websocket

import z9.db.commondata.CommonDoorModes
import z9.drivers.DoorOfflineException
import z9.drivers.DriverBase
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.allegion.engage.AllegionEngageJsonApi
import z9.drivers.allegion.engage.Domain2AllegionEngage
import z9.drivers.allegion.engage.json.EngageDateTime
import z9.drivers.allegion.engage.json.GatewayConfig
import z9.drivers.allegion.engage.json.GatewayConfigContainer
import z9.drivers.allegion.engage.json.GatewayConfigGeneral
import z9.drivers.allegion.engage.json.enums.LockState_State
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.AccountLinked
import z9.om.dev.DevMod
import z9.om.dev.DevType
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.policy.Policy
import z9.om.policy.expression.DevExpressionType
import z9.util.Logging
import z9.xml.ControllerRef
import z9.xml.DevRef

@NoObfuscate( reason = NoObfuscateReason.REFLECTION )
class AllegionEngageWebSocketDriver : DriverBase() {
    companion object {
        private const val RESPONSE_TIMEOUT_MS = 30000L

        /** Door models whose lock control is addressed by the door's own serial (externalId) instead of the controller's. */
        private val RC_DOOR_DEV_MODS: Set<DevMod> = emptySet()
    }

    private var publisher: AllegionEngageWebSocketPublisher? = null
    private var executor: java.util.concurrent.ScheduledExecutorService? = null

    /**
     * Points the gateway at a firmware download URL through its general gateway config.
     * The request is sent asynchronously on the executor.
     */
    @Throws(Exception::class)
    override fun controllerSoftwareUpdate_singleDev(
        sessionHolder: z9.db.SessionHolder,
        controller: Controller,
        params: SoftwareUpdateDevActionParams
    ) {
        val softwareUpdate = params?.softwareUpdate ?: throw IllegalArgumentException("Missing SoftwareUpdate")

        val filename = softwareUpdate.filename ?: throw IllegalArgumentException("Missing SoftwareUpdate filename")
        val version = softwareUpdate.versionNumber

        logger.info("${Logging.logPrefix(controller as AccountLinked)}controllerSoftwareUpdate_singleDev: ${ControllerRef(controller)} softwareUpdate=${softwareUpdate.name} version=${softwareUpdate.versionNumber}")

        // Get controller state for serial number
        val serialNumber = controller.externalId?.uppercase() ?: throw IllegalStateException("Controller has no serial number (externalId)")
        val controllerState = getControllerStateForSerial(serialNumber) ?: throw DoorOfflineException("No controller state for $serialNumber")
        if ( !controllerState.connected ) throw DoorOfflineException()

        val connection = getConnectionForSerial(serialNumber) ?: throw NoConnectionException(serialNumber)

        // Skip when the gateway already runs the target version
        if ( version != null && version == controllerState.firmwareVersion ) {
            logger.info( "${controllerState.logPrefix}Gateway firmware version ${controllerState.firmwareVersion} matches target, nothing to update" )
            return
        }

        val host = daemonGlobals?.daemonConfig?.allegionEngageDriverConfig?.firmwareUpdateHost
            ?: throw IllegalStateException("No firmware update host configured")

        val deviceModel = Domain2AllegionEngage.fromDevMod(controller.devMod)
            ?: throw UnconvertableDomainObjectException("Cannot convert DevMod ${controller.devMod} to DeviceModel")

        // Firmware path depends on the download host
        val deviceModelStr = deviceModel.firmwareDeviceModelName
        val fullFilename = "${deviceModelStr}_${softwareUpdate.versionNumber}_$filename"
        val firmwarePath = if ( host.endsWith(".lockwebserv.com") ) "/firmware-container/" else "/fw/"
        val firmwareUrl = "http://$host$firmwarePath$fullFilename"

        logger.info( "${controllerState.logPrefix}Gateway firmware update URL: $firmwareUrl" )

        // Build GatewayConfigGeneral with firmware URL and download/implement times
        val config = GatewayConfigGeneral()
        config.firmwareUrl = firmwareUrl

        // "0" for both download and implement time
        config.firmwareDownloadTime = EngageDateTime("0")
        config.firmwareImplementTime = EngageDateTime("0")

        // Wrap in GatewayConfig container
        val gatewayConfig = GatewayConfig()
        gatewayConfig.generalGatewayConfig = config

        val configContainer = GatewayConfigContainer()
        configContainer.gatewayConfig = gatewayConfig

        // Serialize to JSON
        val gson = AllegionEngageJsonApi.buildGson()
        val jsonBody = gson.toJson(configContainer)
        logger.debug( "${controllerState.logPrefix}Sending gateway firmware config: $jsonBody" )

        // Send PUT to /gateway/config
        val executor = executor ?: return
        executor.submit {
            try {
                val response = publisher?.sendRequestSync(
                    connection.serialNumber,
                    "PUT",
                    "/gateway/config",
                    jsonBody,
                    RESPONSE_TIMEOUT_MS
                )

                if (response == null) {
                    logger.error("${controllerState.logPrefix}No response from gateway firmware config update")
                } else if (response.status != "200" && response.status != "204") {
                    logger.error("${controllerState.logPrefix}Gateway firmware config update failed: status=${response.status} body=${response.messageBody}")
                } else {
                    logger.info("${controllerState.logPrefix}Gateway firmware update initiated successfully")
                }
            } catch (e: Exception) {
                if (isCommonException(e)) {
                    logger.info("${controllerState.logPrefix}Unable to send gateway firmware update: $e")
                } else {
                    logger.error("${controllerState.logPrefix}Unable to send gateway firmware update: $e", e)
                }
            }
        }
    }

    override fun supportPolicyAssertions(): Boolean = true

    /**
     * Masking, bypass, arming and threatLvl go to the base implementation. Door mode is applied through
     * lock control on each affected door, using the door's effective door mode.
     */
    override fun executeDevAspectStatePolicyAssertion_Door(
        policy: Policy?,
        context: z9.drivers.policy.PolicyActionContext?,
        state: Boolean,
        assertion: z9.om.policy.DevAspectStatePolicyAssertion,
        sessionHolder: z9.db.SessionHolder,
        logPrefix: String
    ) {
        logger.info("${logPrefix}executeDevAspectStatePolicyAssertion_Door: state=$state assertion=${z9.util.Logging.devAspectStatePolicyAssertionToString(assertion)}")
        if (assertion.maskingState != null || assertion.isMaskingStateReset ||
            assertion.bypassState != null || assertion.isBypassStateReset ||
            assertion.armingState != null || assertion.isArmingStateReset ||
            assertion.threatLvl != null || assertion.isThreatLvlReset
        ) {
            logger.info("${logPrefix}executeDevAspectStatePolicyAssertion_Door: masking/bypass/arming/threatLvl state")
            super.executeDevAspectStatePolicyAssertion_Door(policy, context, state, assertion, sessionHolder, logPrefix)
        }
        if ((assertion.doorMode != null && !assertion.doorMode.isEmpty()) ||
            assertion.doorModeFromSchedLevel == true || assertion.isDoorModeReset
        ) {
            val doorMode: DoorMode? = when {
                assertion.isDoorModeReset -> null
                assertion.doorModeFromSchedLevel == true -> context?.schedLevel?.doorModeType?.let { CommonDoorModes.forDoorModeType(it) }
                else -> assertion.doorMode
            }
            logger.info("$logPrefix" + "executeDevAspectStatePolicyAssertion_Door: doorMode=${if (assertion.isDoorModeReset) "[Reset]" else z9.util.Logging.doorModeToString(doorMode)}")
            val devs = when {
                assertion.devExpression?.type == DevExpressionType.SPECIFIC -> {
                    z9.drivers.policy.ExpressionEvaluator.getDevs(assertion.devExpression.generalDevRestriction, sessionHolder)
                }
                context != null -> {
                    z9.drivers.policy.ExpressionEvaluator.getDevs(context, assertion.devExpression, sessionHolder)
                }
                else -> {
                    logger.warn("${logPrefix}executeDevAspectStatePolicyAssertion_Door: context is null and devExpression is not SPECIFIC, cannot evaluate")
                    return
                }
            }
            val filteredDevs = z9.db.DbFacade.getDevOrMembers( devs, DevType.DOOR ) as Set<Door>
            val doorsWithParentLevel = LinkedHashSet<Door>()
            for ( parentLevelDev in filteredDevs ) {
                if ( !parentLevelDev.enabled ) continue
                parentLevelDev.logicalChildren.forEach {
                    if ( it.enabled && it.devType == DevType.DOOR && !filteredDevs.contains(it) ) {
                        doorsWithParentLevel.add(it as Door)
                    }
                }
            }
            val doorsWithParentLevelExpanded = filteredDevs + doorsWithParentLevel
            doorsWithParentLevelExpanded.forEach { door ->
                val controller = ObjectModel.proxySafeCast(door.physicalParent, Controller::class.java)
                if ( controller == null ) {
                    logger.info( "${logPrefix}executeDevAspectStatePolicyAssertion_Door: skipping ${DevRef(door)}: physicalParent is not a Controller (${door.physicalParent?.javaClass?.simpleName})" )
                    return@forEach
                }
                val isRCDoor = RC_DOOR_DEV_MODS.contains( door.devMod )
                val serialNumber = (if (isRCDoor) door.externalId else controller.externalId)?.uppercase() ?: return@forEach
                val controllerState = getControllerStateForSerial( serialNumber ) ?: run {
                    logger.info( "${logPrefix}executeDevAspectStatePolicyAssertion_Door: skipping ${DevRef(door)}: no controller state for serial $serialNumber" )
                    return@forEach
                }
                val doorState = controllerState.getDoorStateByDoorUnid( door.unid ) ?: run {
                    logger.info( "${logPrefix}executeDevAspectStatePolicyAssertion_Door: skipping ${DevRef(door)}: no door state for unid ${door.unid}" )
                    return@forEach
                }
                if ( doorState.online != true ) { logger.info("${doorState.logPrefix}executeDevAspectStatePolicyAssertion_Door: skipping: door is not online"); return@forEach }
                val linkId = doorState.linkId ?: run {
                    logger.info("${doorState.logPrefix}executeDevAspectStatePolicyAssertion_Door: skipping: no linkId")
                    return@forEach
                }
                val targetDoorMode = effectiveDevStateMgr.effectiveDoorMode( door )
                logger.info("${doorState.logPrefix}executeDevAspectStatePolicyAssertion_Door: targetDoorMode=${z9.util.Logging.doorModeToString(targetDoorMode)}")
                val lockState = Domain2AllegionEngage.toLockState_State( CommonDoorModes.doorModeToDoorModeType(targetDoorMode) )
                val doorModeLockControlerCoalescer = doorModeLockControl(doorState)
                doorModeLockControlerCoalescer?.request( DoorModeLockControl( serialNumber, linkId, lockState) )
            }
        }
    }

    /**
     * Returns the door's lock control coalescer, creating it on first use; null when there is no executor.
     */
    private fun doorModeLockControl(doorState: DoorState) = doorState.doorModeLockControl ?:
        executor?.let {exec ->
            synchronized( doorState ) {
                doorState.doorModeLockControl ?:
                LockControlCoalescer<DoorModeLockControl>(
                    exec,
                    { doorModeLockControl ->
                        sendLockControlCommand(
                            doorModeLockControl.serialNumber,
                            doorModeLockControl.linkId,
                            doorModeLockControl.lockState
                        )
                    },
                    { doorModeLockControl, attempt, ex ->
                        logger.warn("AllegionEngageWebSocketDriver.doorModeLockControl[${doorState.unid}]: lockControl attempt $attempt for ${doorModeLockControl.serialNumber}/${doorModeLockControl.linkId} gateway busy: ${ex.message}")
                    },
                    { doorModeLockControl, ex ->
                        logger.error("AllegionEngageWebSocketDriver.doorModeLockControl[${doorState.unid}]: setting lockControl ${doorModeLockControl.lockState} to ${doorModeLockControl.serialNumber}/${doorModeLockControl.linkId}: ${ex.message}", ex)
                    }
                ).also {
                    doorState.doorModeLockControl = it
                }
            }
        }

    private fun sendLockControlCommand(serialNumber: String, linkId: String, lockState: LockState_State) {
        logger.info("Sending lockControl $lockState to $serialNumber/$linkId")

        // Map LockState_State to the API's lock state name
        val lockStateName = when (lockState) {
            LockState_State.SECURE -> "secure"
            LockState_State.PASSAGE -> "passage"
            LockState_State.MOMENTARY_UNLOCK -> "momentaryUnlock"
            LockState_State.FROZEN_SECURE -> "frozenSecure"
            LockState_State.FROZEN_PASSAGE -> "frozenPassage"
            else -> lockState.name.lowercase()
        }

        val jsonBody = """{"lockControl":{"lockState":{"nextLockState":"$lockStateName"}}}"""

        val response = publisher?.sendRequestSync(
            expandSerialToLong(serialNumber.uppercase()),
            "PUT",
            "/edgeDevices/$linkId/lockControl",
            jsonBody,
            RESPONSE_TIMEOUT_MS
        )

        if ( response != null ) {
            if ( !isLockControlAccepted(response.status) ) {
                logger.warn("Lock control command failed: status=${response.status}, body=${response.messageBody}")
                if (response.status == "503") {
                    throw LockControlBusyException("Lock control command failed with status ${response.status}")
                } else {
                    throw RuntimeException("Lock control command failed with status ${response.status}")
                }
            } else if (response.status == "202") {
                logger.info("Lock control command cached by gateway for $serialNumber/$linkId, lock not connected, delivered on reconnect: ${response.messageBody}")
            } else {
                logger.info("Lock control command successful for $serialNumber/$linkId")
            }
        } else {
            throw IllegalStateException("Publisher not available")
        }
    }


}
