/*
 * Holds the mutable runtime state of one gateway controller, shared across threads. Single values
 * are volatile or atomic, so a reader sees the latest write without locking. The door state list
 * is guarded by a private lock, and every lookup searches a snapshot copy, so callers never hold
 * the lock while iterating but may read a list that has changed since the copy. Connection,
 * scheduled task handles and gateway details are kept here alongside the door states.
 */
package z9.drivers.allegion.engage.websocket

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import z9.drivers.allegion.engage.json.EdgeDeviceLinkListResult
import z9.drivers.allegion.engage.json.GatewayDeviceInfoEdgeDeviceFirmwareUpdate
import z9.drivers.allegion.engage.json.enums.GatewayFeature
import z9.xml.ControllerRef
import z9.xml.DevRef

/**
 * Runtime state for a single gateway controller (unit).
 */
class GatewayControllerState(
    val controllerUnid: Int,
    val controllerRef: ControllerRef,
    val serialNumber: String,
    @Volatile var siteKeyBytes: ByteArray?,
    val logPrefix: String
) {
    @Volatile var connected: Boolean = false
    @Volatile var isRC: Boolean = false
    @Volatile var rcClaimDevRef: DevRef? = null
    @Volatile var discarded: Boolean = false

    /**
     * Plain list that is not thread-safe, so it is read or changed only inside
     * synchronized(doorStatesLock).
     */
    private val doorStates = mutableListOf<DoorState>()
    private val doorStatesLock = Any()

    /**
     * Concurrent key set, so several threads can add and check entries without external locking.
     */
    val recordedAudits: MutableSet<String> = ConcurrentHashMap.newKeySet()

    val activeConnection = AtomicReference<GatewayConnection?>(null)
    @Volatile var statusPollTask: ScheduledFuture<*>? = null
    @Volatile var timeSyncTask: ScheduledFuture<*>? = null
    @Volatile var lockTimeSyncTask: ScheduledFuture<*>? = null

    @Volatile var lastLinkListResult: EdgeDeviceLinkListResult? = null
    /**
     * Atomic, so a flag can be tested and set in one step, for example with compareAndSet(false,
     * true).
     */
    val configStale = AtomicBoolean(false)
    val syncInProgress = AtomicBoolean(false)

    @Volatile var firmwareVersion: String? = null
    @Volatile var macAddress: String? = null
    @Volatile var gatewayFeatures: List<GatewayFeature>? = null
    @Volatile var lastEdgeDeviceFwUrls: List<GatewayDeviceInfoEdgeDeviceFirmwareUpdate>? = null

    fun getDoorStatesCopy(): List<DoorState> = synchronized(doorStatesLock) { doorStates.toList() }

    fun addDoorState(doorState: DoorState) {
        synchronized(doorStatesLock) { doorStates.add(doorState) }
    }

    /**
     * Removes the first element equal to the argument and returns false if none was present.
     */
    fun removeDoorState(doorState: DoorState): Boolean = synchronized(doorStatesLock) { doorStates.remove(doorState) }

    fun getDoorStateByDoorUnid(doorUnid: Int): DoorState? =
        getDoorStatesCopy().firstOrNull { it.doorUnid == doorUnid }

    /**
     * Matches ignoring case, and a door with a null externalId never matches. With several
     * matches, the earliest added wins.
     */
    fun getDoorStateByExternalId(externalId: String): DoorState? =
        getDoorStatesCopy().firstOrNull { it.externalId?.equals(externalId, true) == true }

    fun getDoorStateByLinkId(linkId: String): DoorState? =
        getDoorStatesCopy().firstOrNull { it.linkId?.equals(linkId, true) == true }
}
