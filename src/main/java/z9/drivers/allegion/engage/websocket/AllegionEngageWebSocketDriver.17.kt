package z9.drivers.allegion.engage.websocket

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

private val logger: Logger = LogManager.getLogger(AllegionEngageWebSocketDriver::class.java)
