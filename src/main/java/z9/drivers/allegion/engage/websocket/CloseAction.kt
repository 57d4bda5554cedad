package z9.drivers.allegion.engage.websocket

/**
 * Action to close a WebSocket session.
 */
enum class CloseAction {
  /** No action needed. */
  NONE,
  /** Close gracefully. */
  GRACEFUL,
  /** Close abruptly. */
  ABRUPT
}
