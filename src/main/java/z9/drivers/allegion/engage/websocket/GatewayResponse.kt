/*
 * Holds one gateway reply: its request id, status text and message body.
 */
package z9.drivers.allegion.engage.websocket

data class GatewayResponse(
    val requestId: Int,
    val status: String,
    val messageBody: String
)
