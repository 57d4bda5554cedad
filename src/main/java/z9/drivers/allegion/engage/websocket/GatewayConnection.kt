package z9.drivers.allegion.engage.websocket

import io.javalin.websocket.WsContext

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Data class representing an active gateway WebSocket connection.
 * Thread-safe for use as a map value in ConcurrentHashMap.
 *
 * @property session The Javalin WebSocket context
 * @property serialNumber The gateway serial number (unique identifier)
 * @property siteKeyBytes The site key for authentication
 * @property connectionName Human-readable connection name for logging
 * @property connectionType The type of this connection
 * @property subscriptionSent Whether the Subscribe request has been sent
 * @property lastActivity Timestamp of last activity (for connection health monitoring)
 * @property pendingRequests Map of pending request IDs to their pending requests
 * @property lastPingSent Timestamp of last ping sent
 * @property outstandingPings Count of ping requests that have not been acknowledged
 * @property closeRequested Whether close() was explicitly called
 * @property connectedAt Timestamp when this connection was opened (epoch millis)
 */
data class GatewayConnection(
   val session: WsContext,
   val serialNumber: String,
   val siteKeyBytes: ByteArray,
   val connectionName: String,
   val connectionType: ConnectionType = ConnectionType.GATEWAY,
   @Volatile var subscriptionSent: Boolean = false,
   @Volatile var lastActivity: Long = System.currentTimeMillis(),
   val pendingRequests: ConcurrentHashMap<Int, PendingRequest> = ConcurrentHashMap(),
   @Volatile var lastPingSent: Long = 0,
   @Volatile var outstandingPings: Int = 0,
   @Volatile var closeRequested: Boolean = false,
   val connectedAt: Long = System.currentTimeMillis(),
   @Volatile var logPrefix: String = "[$serialNumber] "
) {
   /**
    * Request ID counter for generating unique request IDs.
    * Uses AtomicLong to prevent integer overflow issues in long-running drivers.
    * IDs wrap around at Int.MAX_VALUE to fit in the 32-bit requestId protocol field.
    */
   private val requestIdCounter = AtomicLong(0)

   /**
    * Generates a unique request ID.
    * Thread-safe and wraps around at Int.MAX_VALUE to prevent overflow.
    *
    * @return A unique request ID in the range 1..Int.MAX_VALUE
    */
   fun getNextRequestId(): Int {
      // The update function may be retried when threads race, so it must stay free of side
      // effects. The counter never passes Int.MAX_VALUE, so toInt() cannot overflow: after
      // 2147483647 the next ID is 1, and 0 is never returned.
      return requestIdCounter.updateAndGet { current ->
         if (current >= Int.MAX_VALUE) 1L else current + 1L
      }.toInt()
   }

   /**
    * Equality uses only serialNumber, so two connections from the same gateway with different
    * sessions or connect times compare equal. This replaces the data-class default, which would
    * compare siteKeyBytes by array reference.
    */
   override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is GatewayConnection) return false
      // Compare by serial number (unique identifier)
      return serialNumber == other.serialNumber
   }

   /**
    * Must hash the same field equals compares, or equal connections could land in different hash
    * buckets.
    */
   override fun hashCode(): Int {
      return serialNumber.hashCode()
   }
}
