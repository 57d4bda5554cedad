package z9.drivers.allegion.engage.websocket

import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.CommStateDelta
import z9.drivers.DriverBase
import z9.drivers.allegion.engage.AllegionEngageJsonApi
import z9.drivers.allegion.engage.json.EdgeDeviceLinkListResult
import z9.drivers.allegion.engage.json.EdgeDeviceLockStatusResult
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.util.Logging
import z9.xml.ControllerRef
import z9.xml.DevRef
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver : DriverBase() {

    companion object {
        private val INTEGRATION_CONTROLLER_DEV_MOD = DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION
    }

    private var publisher: AllegionEngageWebSocketPublisher? = null

    private fun tryReparentDoor(controllerState: GatewayControllerState, externalId: String): DoorState? {
        val dbFacade = dbFacade ?: return null
        var session: Session? = null
        try {
            session = dbFacade.openSessionNoCache()

            @Suppress("LocalVariableName")
            val _externalId = externalId.lowercase()
            val existingDoor = DbFacade.findDevByExternalId(session, _externalId, DevPlatform.ALLEGION_ENGAGE, DevType.DOOR) as? Door
                    ?: run {
                        logger.debug("${controllerState.logPrefix}No door found in database for externalId=$externalId")
                        return null
                    }

            val currentParent = existingDoor.physicalParent
            if (currentParent?.unid == controllerState.controllerUnid) {
                logger.info("${controllerState.logPrefix}Door ${DoorRef(existingDoor)} already under this gateway, creating DoorState")
                return createAndAddDoorState(controllerState, existingDoor)
            }

            val gatewayController = session.get(Controller::class.java, controllerState.controllerUnid) ?: run {
                logGatewayControllerNotFound(controllerState, true)
                return null
            }

            val oldParentRef = currentParent?.let { DevRef(it) }

            if (currentParent != null) {
                currentParent.physicalChildren?.remove(existingDoor)
            }
            existingDoor.physicalParent = gatewayController
            gatewayController.physicalChildren.add(existingDoor)

            if (existingDoor.doorConfig?.devActionsDisabled == true) {
                existingDoor.doorConfig.devActionsDisabled = false
                logger.info("${controllerState.logPrefix}Enabled dev actions for door ${DoorRef(existingDoor)} (now under gateway)")
            }

            if (existingDoor.doorConfig?.ignoreParentEmergencyStaticStateLocked == true) {
                existingDoor.doorConfig.ignoreParentEmergencyStaticStateLocked = false
                logger.info("${controllerState.logPrefix}Door ${DoorRef(existingDoor)} now follows parent-scope lockdown (now under gateway)")
            }

            DbFacade.beginTransactionIfNotActive(session)
            session.update(existingDoor)
            DbFacade.flushAndCommit(session)

            logger.info("${controllerState.logPrefix}Re-parented door ${DoorRef(existingDoor)} from $oldParentRef to gateway ${ControllerRef(gatewayController)}")

            return createAndAddDoorState(controllerState, existingDoor)
        } catch (e: Exception) {
            logger.error("${controllerState.logPrefix}Error re-parenting door $externalId: $e", e)
            return null
        } finally {
            session?.let { dbFacade.closeSession(it) }
        }
    }

    private fun reparentMissingDoors(controllerState: GatewayControllerState, linkListResult: EdgeDeviceLinkListResult) {
        val deviceIds = (linkListResult.linkList ?: emptyList())
                .mapNotNull { it.deviceId?.lowercase() }
                .toSet()

        for (state in controllerState.doorStatesCopy) {
            if (state.linkId == null) {
                if (state.externalId != null && state.externalId.lowercase() !in deviceIds) {
                    logger.warn("${state.logPrefix}Door externalId=${state.externalId} not found in gateway link list (no linkId yet)")
                }
                continue
            }
            if (state.externalId != null && state.externalId.lowercase() !in deviceIds) {
                logger.warn("${state.logPrefix}Door externalId=${state.externalId} (linkId=${state.linkId}) disappeared from gateway link list — re-parenting to integration controller")
                tryReparentDoorToIntegrationController(controllerState, state)
            }
        }
    }

    private fun tryReparentDoorToIntegrationController(controllerState: GatewayControllerState, doorState: DoorState) {
        val dbFacade = dbFacade ?: return
        var session: Session? = null
        try {
            session = dbFacade.openSessionNoCache()
            DbFacade.beginTransactionIfNotActive(session)

            val door = session.get(Door::class.java, doorState.doorUnid) ?: run {
                logger.warn("${doorState.logPrefix}Door not found in database: unid=${doorState.doorUnid}")
                return
            }

            val gatewayController = session.get(Controller::class.java, controllerState.controllerUnid) ?: run {
                logGatewayControllerNotFound(controllerState, true)
                return
            }

            val integrationController = ObjectModel.proxySafeCast(gatewayController.physicalParent, Controller::class.java)
            if (integrationController == null || integrationController.devMod != INTEGRATION_CONTROLLER_DEV_MOD) {
                logger.error("${controllerState.logPrefix}Gateway controller has invalid parent (expected integration controller): ${gatewayController.physicalParent?.let { Logging.toRefString(it) } ?: "null"}")
                return
            }

            gatewayController.physicalChildren?.remove(door)
            door.physicalParent = integrationController
            integrationController.physicalChildren.add(door)

            if (door.doorConfig?.devActionsDisabled == false) {
                door.doorConfig.devActionsDisabled = true
                logger.info("${doorState.logPrefix}Disabled dev actions for door (moved back to integration controller)")
            }

            dbFacade.changeDevAspectState(
                    doorState.logPrefix,
                    session,
                    door,
                    CommStateDelta(
                            CommState.OFFLINE,
                            EvtBuilder(DbFacade.commStateToDoorEvtCode(CommState.OFFLINE))
                    )
            )

            session.update(door)
            DbFacade.flushAndCommit(session)

            logger.info("${doorState.logPrefix}Re-parented door from gateway ${ControllerRef(gatewayController)} to integration controller ${ControllerRef(integrationController)}")

            controllerState.removeDoorState(doorState)
        } catch (e: Exception) {
            logger.error("${doorState.logPrefix}Error re-parenting door to integration controller: $e", e)
        } finally {
            session?.let { dbFacade.closeSession(it) }
        }
    }

    private fun createAndAddDoorState(controllerState: GatewayControllerState, door: Door): DoorState {
        val doorState = DoorState(
                door.unid.toInt(),
                DoorRef(door),
                door.externalId,
                "${Logging.logPrefix(door)}${Logging.toRefString(door)} "
        )
        controllerState.addDoorState(doorState)
        logger.info("${doorState.logPrefix}Added door state for externalId=${door.externalId}")
        return doorState
    }

    private fun queryLockStatusAndReportState(connection: GatewayConnection, controllerState: GatewayControllerState, linkListResult: EdgeDeviceLinkListResult) {
        if (linkListResult.linkList.isNullOrEmpty()) {
            logger.info("${controllerState.logPrefix}No linked devices, skipping lock status query")
            return
        }

        logger.info("${controllerState.logPrefix}Querying lock status")

        val response = publisher?.sendRequestSync(
                connection.serialNumber,
                "GET",
                "/edgeDevices/lockStatus",
                timeoutMs = 30000
        )

        if (response == null) {
            logger.warn("${controllerState.logPrefix}No response from lock status query")
            return
        }

        if (response.status != "200") {
            logger.warn("${controllerState.logPrefix}Lock status query failed: status=${response.status}")
            return
        }

        logger.debug("${controllerState.logPrefix}Lock status response: ${response.messageBody}")

        val body = response.messageBody
        if (body.isNullOrBlank()) {
            logger.warn("${controllerState.logPrefix}Empty lock status response body")
            return
        }

        val gson = AllegionEngageJsonApi.buildGson()
        val lockStatusResult = try {
            gson.fromJson(response.messageBody, EdgeDeviceLockStatusResult::class.java)
        } catch (e: Exception) {
            logger.error("${controllerState.logPrefix}Error parsing lock status: $e", e)
            return
        }

        val statusByLinkId = lockStatusResult.edgeDevice
                ?.associateBy { edgeDeviceStatus -> edgeDeviceStatus.linkId }
                ?: emptyMap()

        reportDevState(controllerState, linkListResult, statusByLinkId)
    }

}
