package z9.drivers.allegion.engage.websocket

internal enum class ConnectionType {
  GATEWAY,
  RC;
}
