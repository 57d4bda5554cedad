/*
 * Marks whether a connection negotiated the gateway or the edge-device WebSocket subprotocol.
 */
package z9.drivers.allegion.engage.websocket

enum class ConnectionType {
  GATEWAY,
  RC;
}
