package z9.drivers.allegion.engage.websocket

/**
 * Thrown when no connection exists for the given serial number.
 */
class NoConnectionException(serialNumber: String) :
    IllegalStateException("No connection for $serialNumber")
