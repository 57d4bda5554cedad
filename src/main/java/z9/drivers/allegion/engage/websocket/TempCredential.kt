package z9.drivers.allegion.engage.websocket

/**
 * Temporary credential for a lock, kept in memory.
 */
data class TempCredential(
    val serialNumber: String,
    val password: String,
    val siteKeyBytes: ByteArray, //raw
    val createdAt: Long = System.currentTimeMillis()
)
