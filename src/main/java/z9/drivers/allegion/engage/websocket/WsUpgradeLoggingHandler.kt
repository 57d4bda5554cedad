package z9.drivers.allegion.engage.websocket

import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.util.Callback

/**
 * Logs WebSocket upgrade requests for troubleshooting.
 */
class WsUpgradeLoggingHandler internal constructor() : Handler.Abstract.NonBlocking() {
  /**
   * Only logs, never answers: every request, upgrade or not, is passed on by returning false.
   */
  override fun handle(request: Request, response: Response, callback: Callback): Boolean {
    // Log WebSocket upgrade requests for troubleshooting
    val upgrade = request.headers["Upgrade"]
    // A missing Upgrade header gives null, which the nullable equals treats as no match rather
    // than throwing.
    if (upgrade.equals("websocket", ignoreCase = true)) {
      logger.info("WebSocket upgrade request: ${request.method} ${request.httpURI} from ${request.connectionMetaData.remoteSocketAddress}")
    }

    return false // continue to next handler in chain
  }
}
