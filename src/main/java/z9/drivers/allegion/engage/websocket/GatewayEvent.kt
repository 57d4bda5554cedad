package z9.drivers.allegion.engage.websocket

/**
 * An event pushed by the gateway.
 */
data class GatewayEvent(
    val eventId: Int,
    val eventType: String,
    val source: String,
    val deviceId: String,
    val eventBody: String
)
