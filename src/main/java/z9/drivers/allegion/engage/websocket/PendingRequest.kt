package z9.drivers.allegion.engage.websocket

import java.util.concurrent.CompletableFuture

/**
 * Tracks an in-flight request waiting for a gateway response.
 *
 * @param requestId Correlation id of the request.
 * @param future Completed with the gateway response.
 * @param createdAt Epoch millis recorded when the request was created.
 * @param timeoutMs Timeout in millis.
 */
data class PendingRequest(
    val requestId: Int,
    val future: CompletableFuture<GatewayResponse>,
    val createdAt: Long = System.currentTimeMillis(),
    val timeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MS
)
