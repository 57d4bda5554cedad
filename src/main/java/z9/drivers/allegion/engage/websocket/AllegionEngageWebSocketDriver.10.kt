package z9.drivers.allegion.engage.websocket

import java.util.concurrent.ConcurrentHashMap
import org.hibernate.Session
import z9.config.AllegionEngageDriverConfig
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.CommActivityStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.DriverBase
import z9.drivers.allegion.engage.UserIdTracker_SyncState
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.state.CommActivityState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.util.Logging
import z9.xml.DevRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver : DriverBase() {

    /**
     * Driver-wide configuration.
     */
    private var engageDriverConfig: AllegionEngageDriverConfig? = null

    /**
     * Per-controller state, keyed by controller serial number.
     */
    private val gatewayControllerStates = ConcurrentHashMap<String, GatewayControllerState>()

    /**
     * Coordinates which driver instance may write state for an RC door; a door must be
     * claimed before its OFFLINE baseline is written and is released afterwards.
     */
    private var driverManagedStateDistributor: DriverManagedStateDistributor? = null

    /**
     * Sets an OFFLINE baseline comm state for an RC door that has no comm state yet.
     * Nothing is written if the RC's controller is connected, if the door already has a
     * comm state, or if the door cannot be claimed from the distributor.
     */
    private fun baselineRCDoorOfflineIfNeverSet(doorUnid: Int, serialNumber: String) {
        val dbFacade = this.dbFacade ?: return

        synchronized(commStateWriteLock(serialNumber)) {
            var session: Session? = null
            var claimRef: DevRef? = null
            var claimed = false
            try {
                // Skip if a connection is already established - real state takes precedence
                val controllerState = gatewayControllerStates[serialNumber]
                if (controllerState?.connected == true) {
                    return
                }

                session = dbFacade.openSessionNoCache()
                DbFacade.beginTransactionIfNotActive(session)

                val door = session.get(Door::class.java, doorUnid) as? Door ?: return

                val devRef = DevRef(door)
                claimRef = devRef
                val logPrefix = Logging.logPrefix(door) + Logging.toRefString(door) + " "
                val distributor = this.driverManagedStateDistributor
                if (distributor != null && !distributor.claim(devRef, "baselineRCDoorOffline")) {
                    logger.info("${logPrefix}baselineRCDoorOffline: " +
                        "unable to claim from driverManagedStateDistributor (a driver instance is " +
                        "servicing this RC), not setting OFFLINE baseline")
                    return
                }
                claimed = distributor != null

                val existingCommState = dbFacade.getDevAspectState(session, door, DevAspect.PRIMARY, null)?.commState
                if (existingCommState != null) {
                    logger.trace("${logPrefix}baselineRCDoorOffline: comm state already set ($existingCommState), " +
                            "leaving as-is")
                    return
                }

                dbFacade.changeDevAspectState(logPrefix, session, door,
                    CommStateDelta(CommState.OFFLINE))
                logger.info("${logPrefix}Set OFFLINE baseline for never-connected RC door")

                DbFacade.flushAndCommit(session)
            } catch (e: Exception) {
                logger.error("baselineRCDoorOffline: error setting OFFLINE baseline for unid=$doorUnid: $e", e)
            } finally {
                session?.let { dbFacade.closeSession(it) }
                // Release the claim taken above, if any
                val distributor = this.driverManagedStateDistributor
                if (claimed && claimRef != null && distributor != null) {
                    distributor.release(claimRef, "baselineRCDoorOffline")
                }            }
        }
    }

    /**
     * Reports the gateway controller comm state and dependent door states.
     */
    private fun reportGatewayCommStateSync(controllerState: GatewayControllerState, commState: CommState) {
        val dbFacade = this.dbFacade
        if (dbFacade == null) {
            logger.warn("${controllerState.logPrefix}No DbFacade available - skipping gateway comm state report")
            return
        }

        synchronized(commStateWriteLock(controllerState.serialNumber)) {
            var session: Session? = null
            try {
                session = dbFacade.openSessionNoCache()
                DbFacade.beginTransactionIfNotActive(session)

                val controller = session.get(Controller::class.java, controllerState.controllerUnid) as? Controller
                if (controller != null) {
                    // The serial number is only recorded along with an ONLINE comm state
                    if (commState == CommState.ONLINE) {
                        dbFacade.changeDevAspectState(controllerState.logPrefix, session, controller,
                            CommStateDelta(commState, EvtBuilder(DbFacade.commStateToControllerEvtCode(commState))),
                            DataDelta(DevAspect.SERIAL_NUMBER, controllerState.serialNumber))
                    } else {
                        dbFacade.changeDevAspectState(controllerState.logPrefix, session, controller,
                            CommStateDelta(commState, EvtBuilder(DbFacade.commStateToControllerEvtCode(commState))))
                    }
                    logger.info("${controllerState.logPrefix}Reported gateway controller comm state: $commState")

                    // If controller going OFFLINE, mark all doors OFFLINE
                    if (commState == CommState.OFFLINE) {
                        val doorStatesCopy = controllerState.doorStatesCopy
                        for (doorState in doorStatesCopy) {
                            val door = session.get(Door::class.java, doorState.doorUnid) as? Door
                            if (door != null) {
                                dbFacade.changeDevAspectState(doorState.logPrefix, session, door,
                                    CommStateDelta(CommState.OFFLINE, EvtBuilder(DbFacade.commStateToDoorEvtCode(CommState.OFFLINE))))
                                logger.debug("${doorState.logPrefix}Reported door OFFLINE (gateway disconnected)")
                            } else {
                                logger.debug("${doorState.logPrefix}Door not found: unid=${doorState.doorUnid}")
                            }
                        }
                    }

                    DbFacade.flushAndCommit(session)
                    return
                }
                logGatewayControllerNotFound(controllerState, false)
            } catch (e: Exception) {
                logger.error("${controllerState.logPrefix}Error reporting gateway comm state: $e", e)
            } finally {
                session?.let { dbFacade.closeSession(it) }
            }
        }
    }

    /**
     * Reports RC controller comm state to DB by updating the comm state of the RC's door.
     */
    private fun reportRCCommStateSync(controllerState: GatewayControllerState, commState: CommState) {
        val dbFacade = this.dbFacade
        if (dbFacade == null) {
            logger.warn("${controllerState.logPrefix}No DbFacade available - skipping RC comm state report")
            return
        }

        // The RC's door is taken from the first door state
        val doorState = controllerState.doorStatesCopy.firstOrNull()
        if (doorState == null) {
            logger.warn("${controllerState.logPrefix}No door state for RC")
            return
        }

        synchronized(commStateWriteLock(controllerState.serialNumber)) {
            var session: Session? = null
            try {
                session = dbFacade.openSessionNoCache()
                DbFacade.beginTransactionIfNotActive(session)

                val door = session.get(Door::class.java, doorState.doorUnid) as? Door
                if (door != null) {
                    dbFacade.changeDevAspectState(controllerState.logPrefix, session, door,
                        CommStateDelta(commState, EvtBuilder(DbFacade.commStateToDoorEvtCode(commState))))
                    logger.info("${controllerState.logPrefix}Reported RC door comm state: $commState")
                    DbFacade.flushAndCommit(session)
                    return
                } else {
                    logger.warn("${controllerState.logPrefix}RC door not found: unid=${doorState.doorUnid}")
                }
            } catch (e: Exception) {
                logger.error("${controllerState.logPrefix}Error reporting RC comm state: $e", e)
            } finally {
                session?.let { dbFacade.closeSession(it) }
            }
        }
    }

    /**
     * Reports comm activity state for a door to the database.
     *
     * @param doorState The DoorState identifying the door
     * @param commActivityState The activity state to record
     */
    private fun reportCommActivityState(doorState: DoorState, commActivityState: CommActivityState) {
        val dbFacade = this.dbFacade
        if (dbFacade == null) {
            logger.debug("${doorState.logPrefix}No DbFacade available - skipping comm activity state report")
            return
        }

        var session: Session? = null
        try {
            session = dbFacade.openSessionNoCache()
            DbFacade.beginTransactionIfNotActive(session)

            val door = session.get(Door::class.java, doorState.doorUnid) as? Door
            if (door != null) {
                dbFacade.changeDevAspectState(doorState.logPrefix, session, door,
                    CommActivityStateDelta(commActivityState))
                DbFacade.flushAndCommit(session)
                logger.debug("${doorState.logPrefix}Reported comm activity state: $commActivityState")
            } else {
                logger.warn("${doorState.logPrefix}Door not found: unid=${doorState.doorUnid}")
            }
        } catch (e: Exception) {
            logger.error("${doorState.logPrefix}Error reporting comm activity state: $e", e)
        } finally {
            session?.let { dbFacade.closeSession(it) }
        }
    }

    /**
     * Drops the userIDs that are retired according to the database version the lock holds.
     *
     * Non-fatal: a failure is logged and not propagated.
     */
    private fun forgetRetiredUserIds(doorState: DoorState, dbVersion: String?) {
        if (dbVersion == null) return
        val dbFacade = this.dbFacade ?: return
        var session: Session? = null
        try {
            session = dbFacade.openSessionNoCache()
            val door = session.get(Door::class.java, doorState.doorUnid) as? Door
            if (door == null) {
                logger.warn("${doorState.logPrefix}Door not found: unid=${doorState.doorUnid}")
                return
            }
            val userIdTracker = UserIdTracker_SyncState(
                engageDriverConfig?.getNumDataLayoutsToApplyWhenUnspecified_NullSafe() ?: 1,
                doorState.logPrefix, session, door)
            userIdTracker.open()
            userIdTracker.onLockHoldsDb(session, dbVersion)
            // Commit only if the tracker left a transaction open
            if (DbFacade.transactionActive(session)) {
                DbFacade.flushAndCommit(session)
            }
        } catch (e: Exception) {
            // Logged, never propagated
            logger.warn("${doorState.logPrefix}Unable to drop retired userIDs (non-fatal, dropped once " +
                "the lock holds a later database): $e", e)
        } finally {
            session?.let { dbFacade.closeSession(it) }
        }
    }

}
