package z9.drivers.allegion.engage.websocket

import java.math.BigInteger

import z9.om.cred.Cred

/**
 * Result of a credential lookup attempt.
 */
internal data class CredLookupResult(
  val cred: Cred? = null,
  val credNum: BigInteger? = null,
  val facilityCode: Int? = null,
  val issueCode: BigInteger? = null,
  val rawBits: String? = null
)
