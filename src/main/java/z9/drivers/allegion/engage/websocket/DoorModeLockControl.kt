/*
 * Immutable value pairing a device serial number and link id with a lock state.
 */
package z9.drivers.allegion.engage.websocket

import z9.drivers.allegion.engage.json.enums.LockState_State

data class DoorModeLockControl(
  val serialNumber: String,
  val linkId: String,
  val lockState: LockState_State
)
