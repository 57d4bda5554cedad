package z9.drivers.allegion.engage.websocket

import org.eclipse.jetty.http.HttpStatus
import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.util.Callback

/**
 * Guards against null request URIs and logs WebSocket upgrade requests.
 *
 * Requests without a URI path are answered with 400.
 */
class NullUriGuardHandler internal constructor() : Handler.Abstract.NonBlocking() {
  /**
   * Returning true means this handler has taken the request, and no later handler in the chain
   * sees it.
   */
  override fun handle(request: Request, response: Response, callback: Callback): Boolean {
    // Null URI guard - reject malformed requests
    if (request.httpURI?.path == null) {
      logger.warn("Rejected malformed request with null requestURI from ${request.connectionMetaData.remoteSocketAddress}")
      response.status = HttpStatus.BAD_REQUEST_400
      // A handler that returns true must complete the callback, or the 400 response is never
      // finished.
      callback.succeeded()
      return true
    }

    // Log WebSocket upgrade requests for troubleshooting
    val upgrade = request.headers["Upgrade"]
    // The header lookup gives null when Upgrade is absent; Kotlin's nullable equals then gives
    // false, so nothing is logged.
    if (upgrade.equals("websocket", ignoreCase = true)) {
      logger.info("WebSocket upgrade request: ${request.method} ${request.httpURI} from ${request.connectionMetaData.remoteSocketAddress}")
    }

    // Every request with a path goes on, upgrades included; this handler only logs them.
    return false // continue to next handler in chain
  }
}
