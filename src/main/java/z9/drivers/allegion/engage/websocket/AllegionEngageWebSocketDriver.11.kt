package z9.drivers.allegion.engage.websocket

import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.db.devstatedelta.DevAspectStateDelta
import z9.db.devstatedelta.DoorLocalStateDelta
import z9.db.devstatedelta.DoorModeDelta
import z9.db.devstatedelta.TamperStateDelta
import z9.drivers.DriverBase
import z9.drivers.allegion.engage.AllegionEngageJsonApi
import z9.drivers.allegion.engage.Domain2AllegionEngage
import z9.drivers.allegion.engage.json.EdgeDeviceLockStatusResult
import z9.drivers.allegion.engage.json.EdgeDeviceParametersContainer
import z9.drivers.allegion.engage.json.enums.LockState_Status
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.DoorLocalState
import z9.om.dev.state.TamperState
import z9.om.dev.types.Door

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver : DriverBase()
{
	private var publisher: AllegionEngageWebSocketPublisher? = null

	// ------------------------------------------------------------------------------------------------------------
	// Internal Utilities - RC Info Query and Door State Reporting
	// ------------------------------------------------------------------------------------------------------------

	private fun queryRCDeviceInfo(connection: GatewayConnection, controllerState: GatewayControllerState)
	{
		logger.info("${controllerState.logPrefix}Querying RC device info")

		val publisher = publisher
		val response = publisher?.sendRequestSync(
			connection.serialNumber,
			"GET",
			"/edgeDevices/dev00000/params",
			body = null,
			30 * 1000L
			)

		if (response == null)
		{
			logger.warn("${controllerState.logPrefix}No response from RC device info query")
			return
		}

		if (response.status != "200")
		{
			logger.warn("${controllerState.logPrefix}RC device info query failed: status=${response.status}")
			return
		}

		logger.debug("${controllerState.logPrefix}RC device info response: ${response.messageBody}")

		if (response.messageBody.isNullOrBlank())
		{
			logger.warn("${controllerState.logPrefix}Empty RC device info response body")
			return
		}

		val gson = AllegionEngageJsonApi.buildGson()
		val paramsContainer: EdgeDeviceParametersContainer

		try
		{
			paramsContainer = gson.fromJson(
				response.messageBody,
				EdgeDeviceParametersContainer::class.java
				)
		}
		catch (e: Exception)
		{
			logger.error("${controllerState.logPrefix}Error parsing RC device info: $e", e)
			return
		}

		val config = paramsContainer.edgeDevice?.config
		if (config == null)
		{
			logger.warn("${controllerState.logPrefix}No edgeDevice.config in RC params response")
			return
		}

		// Update door state from RC info
		val doorState = controllerState.doorStatesCopy.firstOrNull()
		if (doorState == null)
		{
			logger.warn("${controllerState.logPrefix}No door state found for RC device")
			return
		}

		updateDoorStateFromParams(doorState, config)

		// Diagnostics report
		val firmwareVersions = config.firmwareVersions
		doorState.firmwareVersion = firmwareVersions?.main ?: firmwareVersions?.lock
		doorState.macAddress = firmwareVersions?.macAddress ?: firmwareVersions?.ethernetMacAddress
		doorState.ethernetFirmwareVersion = firmwareVersions?.ethernet

		val lockParameters = config.lockParameters
		doorState.hardwareVersion = lockParameters?.hwVersion

		val model = config.lockParameters?.model

		logger.info("${controllerState.logPrefix}RC device info: firmware=${doorState.firmwareVersion}, mac=${doorState.macAddress}, hw=${doorState.hardwareVersion}, model=${model}, serial=${doorState.serialNumber}, credRdr=${doorState.credReaderFirmwareVersion}, ethernet=${doorState.ethernetFirmwareVersion}")

		// Report full state to database
		reportRCDevState(controllerState)
	}

	private fun reportRCDevState(
		controllerState: GatewayControllerState,
		sensorStatusJustRead: Boolean = false)
	{
		val dbFacade = dbFacade
		if (dbFacade == null)
		{
			logger.warn("${controllerState.logPrefix}No DbFacade available - skipping RC state report")
			return
		}

		val doorState = controllerState.doorStatesCopy.firstOrNull()
		if (doorState == null)
		{
			logger.warn("${controllerState.logPrefix}No door state found for RC device")
			return
		}

		val commState = if (doorState.online == true) CommState.ONLINE else CommState.OFFLINE

		// DoorMode aspect: map current lock state to mode, or null if offline
		val doorMode = if (doorState.online == true) Domain2AllegionEngage.toDoorModeType(doorState.lockState) else null

		// DOOR_OPEN / DOOR_UNLOCKED: null means unknown
		val doorOpenActivityState = when (doorState.doorOpen)
		{
			true -> ActivityState.ACTIVE
			false -> ActivityState.INACTIVE
			null -> null
		}

		val doorUnlockedActivityState = when (doorState.locked)
		{
			true -> ActivityState.INACTIVE
			false -> ActivityState.ACTIVE
			null -> null
		}

		// Derived DOOR_FORCED from physical open/locked state
		val doorForced: ActivityState? = if ((doorOpenActivityState != null) && (doorUnlockedActivityState != null))
		{
			if ((doorUnlockedActivityState == ActivityState.INACTIVE) && (doorOpenActivityState == ActivityState.ACTIVE))
				ActivityState.ACTIVE
			else
				ActivityState.INACTIVE
		}
		else
			null

		val tamper = when (doorState.tamperOpen)
		{
			true -> TamperState.TAMPER
			false -> TamperState.NORMAL
			null -> null
		}

		// DoorLocalState aspect: PRIVACY when lock state is privacy secured, null otherwise
		val doorLocalState = if (doorState.lockState == LockState_Status.PRIVACY_SECURED)
			DoorLocalState.PRIVACY
		else
			null

		// Writes are serialized under the per-serial comm state lock.
		synchronized(commStateWriteLock(controllerState.serialNumber))
		{
			var session: Session? = null
			try
			{
				session = dbFacade.openSessionNoCache()
				DbFacade.beginTransactionIfNotActive(session)

				val door = session.get(Door::class.java, doorState.doorUnid) as? Door
				if (door != null)
				{
					val stateDeltas = arrayOf<DevAspectStateDelta>(
						CommStateDelta(commState, EvtBuilder(DbFacade.commStateToDoorEvtCode(commState))),
						DataDelta(DevAspect.MAC_ADDRESS, doorState.macAddress),
						DataDelta(DevAspect.SOFTWARE_VERSION, doorState.firmwareVersion),
						DataDelta(DevAspect.HARDWARE_VERSION, doorState.hardwareVersion),
						DataDelta(DevAspect.CRED_READER_SOFTWARE_VERSION, doorState.credReaderFirmwareVersion),
						DataDelta(DevAspect.EXTERNAL_0, doorState.lockFirmwareVersion),
						DataDelta(DevAspect.EXTERNAL_1, doorState.mainBootloaderVersion),
						DataDelta(DevAspect.EXTERNAL_2, doorState.credReaderBootloaderVersion),
						DataDelta(DevAspect.EXTERNAL_3, doorState.bleFirmwareVersion),
						DataDelta(DevAspect.EXTERNAL_5, doorState.ethernetFirmwareVersion),
						DataDelta(DevAspect.SERIAL_NUMBER, doorState.serialNumber),
						ActivityStateDelta(DevAspect.DOOR_OPEN, doorOpenActivityState),
						ActivityStateDelta(DevAspect.DOOR_UNLOCKED, doorUnlockedActivityState),
						ActivityStateDelta(DevAspect.DOOR_FORCED, doorForced),
						DoorLocalStateDelta(DevAspect.DOOR_LOCAL, doorLocalState),
						DoorModeDelta(doorMode),
						TamperStateDelta(tamper),
					)

					dbFacade.changeDevAspectState(doorState.logPrefix, session, door, *stateDeltas)

					// Save restore events for conditions that cleared since the last report.
					if (sensorStatusJustRead && (doorState.online == true))
					{
						// tamper is passed as both the tamper and the reader tamper state.
						saveRestoreEvents(session, door, doorState, doorOpenActivityState, doorUnlockedActivityState, tamper, null, tamper)
					}

					DbFacade.flushAndCommit(session)

					logger.info("${controllerState.logPrefix}Reported RC state: comm=$commState, mode=$doorMode, open=$doorOpenActivityState, unlocked=$doorUnlockedActivityState, tamper=$tamper")
				}
				else
					logger.warn("${controllerState.logPrefix}RC door not found: unid=${doorState.doorUnid}")
			}
			catch (e: Exception)
			{
				logger.error("${controllerState.logPrefix}Error reporting RC state: $e", e)
			}
			finally
			{
				session?.let(dbFacade::closeSession)
			}
		}
	}

	/**
	 * Record that an alarm with an opposing condition was reported,
	 * so [saveRestoreEvents] can report the restoration when the condition clears.
	 */
	private fun recordRestorableAlarm(doorState: DoorState, evtBuilder: EvtBuilder)
	{
		val evt = evtBuilder.evt

		synchronized(doorState.opposingEvtTracker) {
			doorState.opposingEvtTracker.reported(evt.evtCode, evt.devAspect, System.currentTimeMillis())
		}
	}

	/**
	 * Save the restore event for any conditions that were alarmed and have now cleared. Called from
	 * [reportRCDevState] with the current RC/door conditions.
	 */
	private fun saveRestoreEvents(
		session: Session,
		door: Door,
		doorState: DoorState,
		doorOpenActivityState: ActivityState?,
		doorUnlockedActivityState: ActivityState?,
		tamperState: TamperState?,
		secondaryTamperState: TamperState?,
		readerTamperState: TamperState?)
	{
		val due = synchronized(doorState.opposingEvtTracker) {
			doorState.opposingEvtTracker.due(
				doorOpenActivityState,
				doorUnlockedActivityState,
				tamperState,
				secondaryTamperState,
				readerTamperState,
				System.currentTimeMillis()
				)
		}

		for (opposingEvt in due)
		{
			val restoreEvent = EvtBuilder(opposingEvt.evtCode)
				.dev(door)

			// Include aspect for aspect-specific restore events
			opposingEvt.devAspect?.let { restoreEvent.devAspect(it) }

			dbFacade?.saveEvt(
				doorState.logPrefix,
				session,
				restoreEvent)

			logger.info("${doorState.logPrefix}Saved $opposingEvt: condition cleared")
		}
	}

	private fun queryRCLockStatus(connection: GatewayConnection, controllerState: GatewayControllerState)
	{
		logger.info("${controllerState.logPrefix}Querying RC lock status")

		val publisher = publisher
		val response = publisher?.sendRequestSync(
			connection.serialNumber,
			"GET",
			"/edgeDevices/dev00000/lockStatus",
			body = null,
			30 * 1000L
			)

		if (response == null)
		{
			logger.warn("${controllerState.logPrefix}No response from RC lock status query")
			return
		}

		if (response.status != "200")
		{
			logger.warn("${controllerState.logPrefix}RC lock status query failed: status=${response.status}")
			return
		}

		logger.debug("${controllerState.logPrefix}RC lock status response: ${response.messageBody}")

		if (response.messageBody.isNullOrBlank())
		{
			logger.warn("${controllerState.logPrefix}Empty RC lock status response body")
			return
		}

		val doorState = controllerState.doorStatesCopy.firstOrNull() ?: return

		// Prefer the status of the default device link, else the first one present.
		val edgeDeviceStatus = try
		{
			val lockStatusResult = EdgeDeviceLockStatusResult.parse(AllegionEngageJsonApi.buildGson(), response.messageBody)
			lockStatusResult.edgeDevice
				.firstOrNull { it.linkId == "dev00000" }
				?: lockStatusResult.edgeDevice
					.firstOrNull()
		}
		catch (e: Exception)
		{
			logger.error("${controllerState.logPrefix}Error parsing RC lock status: $e", e)
			return
		}

		if (edgeDeviceStatus == null)
		{
			logger.warn("${controllerState.logPrefix}RC lock status response carried no edgeDevice status")
			return
		}

		edgeDeviceStatus.lockStatus?.currentLockState?.let()
		{
			doorState.lockState = it
		}

		edgeDeviceStatus.sensorStatus?.let()
		{
			doorState.doorOpen = it.doorOpen
			doorState.locked = it.locked
			doorState.tamperOpen = it.tamperOpen  ?: it.rdrTamperDetected
		}

		// A successful lock status response means the RC is online.
		doorState.online = true

		logger.info("${controllerState.logPrefix}RC lock status: lockState=${doorState.lockState}, doorOpen=${doorState.doorOpen}, locked=${doorState.locked}, tamper=${doorState.tamperOpen}")

		// Report full state to database
		reportRCDevState(
			controllerState,
			sensorStatusJustRead = (edgeDeviceStatus.sensorStatus != null)
			)
	}
}
