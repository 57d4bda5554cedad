package z9.drivers.allegion.engage.websocket

import java.util.concurrent.atomic.AtomicBoolean

import z9.drivers.allegion.engage.GatewayOpposingEvtTracker
import z9.xml.DoorRef

/**
 * Per-door runtime state.
 *
 * Fields are `@Volatile` so that values written on one thread are
 * immediately visible to readers on other threads.
 *
 * @property doorRef The ZING door reference
 * @property externalId The external door ID from the gateway
 * @property logPrefix The log prefix for this door
 */
class DoorState(
   val doorUnid: Int,
   val doorRef: DoorRef,
   val externalId: String?,
   val logPrefix: String
) {
   // ======== Pending DB uploads ========

   /**
    * Lock used to serialise multi-step check-then-act sequences on the
    * audit-consolidation state below. The underlying queue is already
    * thread-safe; this lock exists so callers can implement
    * check-then-enqueue atomically.
    */
   val auditLock: Any = Any()

   /**
    * Partial access audit entries held until a credential report arrives.
    * Must be accessed only while holding [auditLock].
    */
   var heldCredentialAudit: z9.drivers.allegion.engage.json.EdgeDeviceAudit? = null

   /**
    * Credential report entries held until the matching audit arrives.
    * Must be accessed only while holding [auditLock].
    */
   var heldCredentialReport: List<z9.drivers.allegion.engage.json.CredentialReportEntry>? = null

   /**
    * Pending one-shot flush of [heldCredentialAudit].
    * Must be accessed only while holding [auditLock].
    */
   var heldCredentialAuditFlushTask: java.util.concurrent.ScheduledFuture<*>? = null

   /**
    * Queue of EdgeDeviceAudits messages pending upload to ZING.
    *
    * Thread-safe: multiple producers may enqueue while another thread drains it.
    */
   val pendingAuditUploads: java.util.Queue<z9.drivers.allegion.engage.json.EdgeDeviceAudits> =
      java.util.concurrent.ConcurrentLinkedQueue()

   // ======== Door Mode State ========

   /**
    * Last lock-timing sync, as epoch milliseconds.
    */
   @Volatile
   var lastLockTimeSyncMillis: Long = 0

   /**
    * Serializes and debounces property-latch lock-control commands.
    */
   @Volatile
   var doorModeLockControl: LockControlCoalescer<DoorModeLockControl>? = null

   // ======== Hydrated from gateway ========

   /**
    * Whether the door is currently online (reported by gateway).
    */
   @Volatile
   var online: Boolean? = null

   /**
    * Wi-Fi signal quality if the door reported one in the latest network update.
    */
   @Volatile
   var signalQuality: Double? = null

   /**
    * Battery voltage if the door reported one in the latest telemetry update.
    */
   @Volatile
   var batteryVoltage: Double? = null

   /**
    * MAC address if the door reported one in the latest network update.
    */
   @Volatile
   var macAddress: String? = null

   /**
    * Current lock state. Null until first lockState from gateway.
    */
   @Volatile
   var lockState: z9.drivers.allegion.engage.json.enums.LockState_Status? = null

   /**
    * Whether the door is open. Null until first doorSensor event confirms the sensor is present.
    */
   @Volatile
   var doorOpen: Boolean? = null

   /**
    * Whether the door is physically locked. Null until the door reports this state.
    */
   @Volatile
   var locked: Boolean? = null

   /**
    * Whether the tamper switch is open. Null until the door reports the tamper state.
    */
   @Volatile
   var tamperOpen: Boolean? = null

   /**
    * Whether the magnetic tamper sensor is open. Null until first magneticTamper event confirms sensor is present.
    */
   @Volatile
   var magTamperDetected: Boolean? = null

   /**
    * Whether the reader tamper sensor is open. Null until first readerTamper event confirms sensor is present.
    */
   @Volatile
   var readerTamperDetected: Boolean? = null

   /**
    * Whether the adjustable dead bolt is extended, if the door hardware reports it.
    */
   @Volatile
   var deadBoltExtended: Boolean? = null

   /**
    * Current battery state.
    */
   @Volatile
   var batteryState: z9.om.dev.state.BatteryState? = null

   /**
    * Firmware version string.
    */
   @Volatile
   var firmwareVersion: String? = null

   /**
    * Card reader firmware version string.
    */
   @Volatile
   var credReaderFirmwareVersion: String? = null

   /**
    * Lock firmware version string.
    */
   @Volatile
   var lockFirmwareVersion: String? = null

   /**
    * Main processor board bootloader version string, if the door reports it.
    */
   @Volatile
   var mainBootloaderVersion: String? = null

   /**
    * Card reader bootloader version string, if the door reports it.
    */
   @Volatile
   var credReaderBootloaderVersion: String? = null

   /**
    * BLE firmware version string, if the door reports it.
    */
   @Volatile
   var bleFirmwareVersion: String? = null

   /**
    * Wi-Fi firmware version string, if the door reports it.
    */
   @Volatile
   var wifiFirmwareVersion: String? = null

   /**
    * Ethernet firmware version string, if the door reports it.
    */
   @Volatile
   var ethernetFirmwareVersion: String? = null

   /**
    * Hardware revision string.
    */
   @Volatile
   var hardwareVersion: String? = null

   /**
    * Door board serial number, if the door reports it.
    */
   @Volatile
   var serialNumber: String? = null

   /**
    * Whether a DB transfer is currently in progress for this door.
    */
   val dbTransferInProgress: AtomicBoolean = AtomicBoolean(false)

   /**
    * Set when a DB state sync arrives from ZING while a transfer is in progress.
    */
   val dbSyncPending: AtomicBoolean = AtomicBoolean(false)

   /**
    * Per-door opposing audit event dedup, used to suppress duplicated audit events
    * reported by the gateway.
    */
   val opposingEvtTracker: GatewayOpposingEvtTracker = GatewayOpposingEvtTracker()

   /**
    * Link identifier for this door.
    */
   @Volatile
   var linkId: String? = null
}
