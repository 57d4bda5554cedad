package z9.drivers.allegion.engage.websocket

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

internal val logger: Logger = LogManager.getLogger(AllegionEngageWebSocketPublisher::class.java)
const val GATEWAY_SUBPROTOCOL = "engage.v1.gateway.allegion.com"
const val RC_SUBPROTOCOL = "engage.v1.edgedevice.allegion.com"
const val DEFAULT_REQUEST_TIMEOUT_MS: Long = 30000
