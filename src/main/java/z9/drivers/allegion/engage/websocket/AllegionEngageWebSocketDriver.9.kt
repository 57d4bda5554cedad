package z9.drivers.allegion.engage.websocket

import java.util.concurrent.ConcurrentHashMap
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.CookedValueDelta
import z9.db.devstatedelta.DataDelta
import z9.db.devstatedelta.DevAspectStateDelta
import z9.db.devstatedelta.DoorLocalStateDelta
import z9.db.devstatedelta.DoorModeDelta
import z9.db.devstatedelta.TamperStateDelta
import z9.drivers.DriverBase
import z9.drivers.allegion.engage.Domain2AllegionEngage
import z9.drivers.allegion.engage.json.EdgeDeviceLinkListResult
import z9.drivers.allegion.engage.json.EdgeDeviceStatus
import z9.drivers.allegion.engage.json.enums.LockState_Status
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.DoorLocalState
import z9.om.dev.state.TamperState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.dev.types.DoorModeType
import z9.util.Logging
import z9.xml.ControllerRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver : DriverBase() {
    @Volatile
    private var stopping = false

    private val gatewayControllerStates = ConcurrentHashMap<String, GatewayControllerState>()

    private var driverManagedStateDistributor: DriverManagedStateDistributor? = null

    private fun reportDevState(
        controllerState: GatewayControllerState,
        linkListResult: EdgeDeviceLinkListResult,
        lockStatusByLinkId: Map<String, EdgeDeviceStatus>
    ) {
        val tracer = logger
        val dbFacade = dbFacade
        if (dbFacade == null) {
            tracer.warn("${controllerState.logPrefix}No DbFacade available - skipping state report")
            return
        }
        var session: Session? = null
        try {
            session = dbFacade.openSessionNoCache()
            DbFacade.beginTransactionIfNotActive(session)
            for (doorState in controllerState.doorStatesCopy) {
                val logPrefix = doorState.logPrefix
                val myLinkId = doorState.linkId
                myLinkId ?: continue
                val door: Door? = session.get(
                    Door::class.java,
                    doorState.doorUnid
                ) as? Door
                val myDoor = door ?: run {
                    tracer.warn("${logPrefix}Door not found: unid=${doorState.doorUnid}")
                    continue
                }
                // Find status for this link
                val linkStatus = lockStatusByLinkId[myLinkId]

                // Update DoorState with fresh data when status is available
                linkStatus?.let { status ->
                    status.lockStatus?.let {
                        status.lockStatus.currentLockState?.let { lockState ->
                            doorState.lockState = status.lockStatus.currentLockState
                        }
                    }
                    status.sensorStatus?.let { sensors ->
                        doorState.doorOpen = sensors.doorOpen
                        doorState.locked = sensors.locked
                        doorState.tamperOpen = sensors.tamperOpen
                        doorState.magTamperDetected = sensors.magTamperDetected
                        doorState.readerTamperDetected = sensors.readerTamperDetected
                        doorState.deadBoltExtended = sensors.deadBoltExtended
                        doorState.batteryState = Domain2AllegionEngage.toBatteryState(sensors.primaryBatteryStatus)
                    }
                }

                // Determine state to report based on reachability
                val commState = if (doorState.online == true) CommState.ONLINE else CommState.OFFLINE

                // When online, report the door mode derived from the lock state
                val doorModeType: DoorModeType? = if (doorState.online == true) {
                    Domain2AllegionEngage
                            .toDoorModeType(doorState.lockState)
                } else {
                    null // No door mode reported when offline
                }

                // Map SensorStatus booleans/enums to DoorAspectState values
                // When a sensor value is unavailable, the DoorAspectState is null
                val doorOpenActivityState = when(doorState.doorOpen) {
                    true -> ActivityState.ACTIVE
                    false -> ActivityState.INACTIVE
                    null -> null
                }

                val doorUnlockedActivityState = when(doorState.locked) {
                    true -> ActivityState.INACTIVE
                    false -> ActivityState.ACTIVE
                    null -> null
                }

                // DoorAspectState.FORCED_OPEN is active ONLY if:
                //  1) The door is open; and
                //  2) The door is still 'locked'...
                val doorForcedActivityState = when(doorOpenActivityState != null && doorUnlockedActivityState != null) {
                    false -> null
                    true -> when(doorUnlockedActivityState == ActivityState.INACTIVE && doorOpenActivityState == ActivityState.ACTIVE) {
                        true -> ActivityState.ACTIVE
                        false -> ActivityState.INACTIVE
                    }
                }

                // Tamper states from sensor status (null when unavailable)
                val tamperState: TamperState? = when(doorState.tamperOpen) {
                    true -> TamperState.TAMPER
                    false -> TamperState.NORMAL
                    null -> null
                }

                val secondaryTamperState: TamperState? = when(doorState.magTamperDetected) {
                    true -> TamperState.TAMPER
                    false -> TamperState.NORMAL
                    null -> null
                }

                val readerTamperState: TamperState? = when(doorState.readerTamperDetected) {
                    true -> TamperState.TAMPER
                    false -> TamperState.NORMAL
                    null -> null
                }
                val deadboltActivityState: ActivityState? = when(doorState.deadBoltExtended) {
                    true -> ActivityState.ACTIVE
                    false -> ActivityState.INACTIVE
                    null -> null
                }
                val doorLocalState: DoorLocalState? = if (doorState.lockState == LockState_Status.PRIVACY_SECURED) {
                    DoorLocalState.PRIVACY
                } else {
                    null
                }

                try {
                    dbFacade.changeDevAspectState(logPrefix, session, myDoor,
                        arrayOf<DevAspectStateDelta>(
                            CommStateDelta(commState, EvtBuilder(DbFacade.commStateToDoorEvtCode(commState))),
                            DataDelta(DevAspect.MAC_ADDRESS, doorState.macAddress),
                            DataDelta(DevAspect.SOFTWARE_VERSION, doorState.firmwareVersion),
                            DataDelta(DevAspect.CRED_READER_SOFTWARE_VERSION, doorState.credReaderFirmwareVersion),
                            DataDelta(DevAspect.EXTERNAL_0, doorState.lockFirmwareVersion),
                            DataDelta(DevAspect.EXTERNAL_1, doorState.mainBootloaderVersion),
                            DataDelta(DevAspect.EXTERNAL_2, doorState.credReaderBootloaderVersion),
                            DataDelta(DevAspect.EXTERNAL_3, doorState.bleFirmwareVersion),
                            DataDelta(DevAspect.EXTERNAL_4, doorState.wifiFirmwareVersion),
                            DataDelta(DevAspect.SERIAL_NUMBER, doorState.serialNumber),
                            ActivityStateDelta(DevAspect.DOOR_OPEN, doorOpenActivityState),
                            ActivityStateDelta(DevAspect.DOOR_UNLOCKED, doorUnlockedActivityState),
                            ActivityStateDelta(DevAspect.DOOR_FORCED, doorForcedActivityState),
                            DoorLocalStateDelta(DevAspect.DOOR_LOCAL, doorLocalState),
                            DoorModeDelta(doorModeType),
                            TamperStateDelta(tamperState),
                            TamperStateDelta(DevAspect.SECONDARY_TAMPER, secondaryTamperState),
                            TamperStateDelta(DevAspect.CRED_READER, readerTamperState),
                            ActivityStateDelta(DevAspect.DEADBOLT, deadboltActivityState),
                            CookedValueDelta(DevAspect.SIGNAL_QUALITY, doorState.signalQuality),
                            CookedValueDelta(DevAspect.BATTERY_LEVEL, doorState.batteryVoltage),
                            BatteryStateDelta(doorState.batteryState)
                        )
                    )
                    if (doorState.online == true && linkStatus?.sensorStatus != null) {
                        saveRestoreEvents(
                            session, myDoor, doorState,
                            doorOpenActivityState, doorUnlockedActivityState,
                            tamperState, secondaryTamperState, readerTamperState
                        )
                    }
                    tracer.info("${logPrefix}Reported state: comm=$commState, mode=$doorModeType, open=$doorOpenActivityState")
                } catch (exc: Exception) {
                    tracer.error("${logPrefix}Error reporting state: $exc", exc)
                }
            }
            DbFacade.flushAndCommit(session)
        } catch (exc: Exception) {
            tracer.error("${controllerState.logPrefix}Error reporting device state: $exc", exc)
        } finally {
            if (session != null) dbFacade.closeSession(session)
        }
    }

    /**
     * Sets an OFFLINE baseline for enabled gateway controllers and Remote Connect (RC)
     * door devices that are not currently connected and have no comm state yet.
     *
     * Gateway controllers are reconciled while they are loaded. Devices whose serial
     * is reported as connected in [gatewayControllerStates] are skipped. Stops early
     * when the driver is stopping.
     */
    fun baselineNotConnectedDevicesOffline() {
        if (stopping) return
        val dbFacade = dbFacade ?: return

        // Phase 1: Load the devices to check.
        data class PendingCheck(val id: Int, val serialNumber: String)

        val pendingGateways = mutableListOf<PendingCheck>()
        val pendingRCDoors = mutableListOf<PendingCheck>()

        var session: Session? = null
        try {
            session = dbFacade.openSessionNoCache()

            for (ctrl in loadEnabledGatewayControllers(session)) {
                val serial = ctrl.externalId?.uppercase() ?: continue
                try {
                    reconcileGatewayControllerState(session, ctrl)
                } catch (exc: Exception) {
                    logger.error(
                        "baselineNotConnectedDevicesOffline: " +
                            "error reconciling gateway unid=${ctrl.unid}: $exc",
                        exc
                    )
                }
                val live = gatewayControllerStates[serial]
                if (live?.connected != true) {
                    pendingGateways.add(PendingCheck(ctrl.unid, serial))
                }
            }

            for (doorDev in loadEnabledRCDoorDevices(session)) {
                val serial = doorDev.externalId?.uppercase() ?: continue
                val live = gatewayControllerStates[serial]
                if (live?.connected != true) {
                    pendingRCDoors.add(PendingCheck(doorDev.unid, serial))
                }
            }
        } catch (exc: Exception) {
            logger.error(
                "baselineNotConnectedDevicesOffline: error scanning devices: $exc",
                exc
            )
            return
        } finally {
            if (session != null) dbFacade.closeSession(session)
        }

        // Phase 2: Write OFFLINE baselines one device at a time, each with its
        // own session.
        for (pending in pendingGateways) {
            if (stopping) return
            try {
                baselineGatewayControllerOfflineIfNeverSet(pending.id, pending.serialNumber)
            } catch (exc: Exception) {
                logger.error(
                    "baselineNotConnectedDevicesOffline: " +
                        "error baselining gateway unid=${pending.id}: $exc",
                    exc
                )
            }
        }
        for (pending in pendingRCDoors) {
            if (stopping) return
            try {
                baselineRCDoorOfflineIfNeverSet(pending.id, pending.serialNumber)
            } catch (exc: Exception) {
                logger.error(
                    "baselineNotConnectedDevicesOffline: " +
                        "error baselining RC door unid=${pending.id}: $exc",
                    exc
                )
            }
        }
    }

    /**
     * Baseline a single gateway controller to OFFLINE if it has never reported
     * a comm state. Uses the per-serial write lock for concurrency safety and
     * acquires a driver-managed-state distributor claim so only one driver
     * instance writes to a given controller.
     */
    private fun baselineGatewayControllerOfflineIfNeverSet(controllerUnid: Int, serialNumber: String) {
        val dbFacade = dbFacade ?: return
        synchronized(commStateWriteLock(serialNumber)) {
            var session: Session? = null
            var claimedRef: ControllerRef? = null
            var myClaimed = false
            try {
                // Skip if already connected in memory
                if (gatewayControllerStates[serialNumber]?.connected == true) return

                // Load the controller with an uncached session and claim it
                // from the distributor.
                session = dbFacade.openSessionNoCache()
                DbFacade.beginTransactionIfNotActive(session)
                val controller = session.get(Controller::class.java, controllerUnid) as? Controller
                if (controller == null) {
                    return
                }
                val controllerRef = ControllerRef(controller)
                claimedRef = controllerRef
                val chkLogPrefix = Logging.logPrefix(controller) + Logging.toRefString(controller) + " "
                val distributor = driverManagedStateDistributor
                if (distributor == null || distributor.claim(controllerRef, "baselineGatewayOffline")) {
                    myClaimed = (distributor != null) // only release what we actually claimed
                } else {
                    logger.info(
                        "${chkLogPrefix}baselineGatewayOffline: unable to claim from driverManagedStateDistributor " +
                        "(a driver instance is servicing this gateway), not setting OFFLINE baseline"
                    )
                    return
                }
                val devAspectState = dbFacade.getDevAspectState(
                    session, controller, DevAspect.PRIMARY, null
                )
                if (devAspectState?.commState != null) {
                    // Already has a comm state — not a never-connected device
                    logger.trace(
                        "${chkLogPrefix}baselineGatewayOffline: comm state already set " +
                            "(${devAspectState.commState}), leaving as-is"
                    )
                    return
                }

                // Set the comm state to OFFLINE.
                dbFacade.changeDevAspectState(
                    chkLogPrefix, session, controller,
                    arrayOf<DevAspectStateDelta>(
                        CommStateDelta(CommState.OFFLINE)
                    )
                )
                logger.info("${chkLogPrefix}Set OFFLINE baseline for never-connected gateway controller")
                DbFacade.flushAndCommit(session)
            } catch (exc: Exception) {
                logger.error("baselineGatewayOffline: error setting OFFLINE baseline for unid=$controllerUnid: $exc", exc)
            } finally {
                if (session != null) dbFacade.closeSession(session)
                if (myClaimed && claimedRef != null) {
                    driverManagedStateDistributor?.release(claimedRef, "baselineGatewayOffline")
                }
            }
        }
    }

}
