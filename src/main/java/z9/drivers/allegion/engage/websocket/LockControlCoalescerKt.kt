@file:JvmName("LockControlCoalescerKt")

package z9.drivers.allegion.engage.websocket

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

internal val logger: Logger = LogManager.getLogger(LockControlCoalescer::class.java)
