/*
 * Unchecked exception that carries only a message string.
 */
package z9.drivers.allegion.engage.websocket

class LockControlBusyException(message: String) : RuntimeException(message)
