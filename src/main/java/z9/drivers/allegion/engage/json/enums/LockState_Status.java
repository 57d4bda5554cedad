/*
 * Lock status values carried as abbreviated JSON strings; several mirror the states in
 * LockState_State but use shorter spellings, such as "sec" for secure.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

	@Obfuscate
	public enum LockState_Status
	{
		@SerializedName("sec")
		SECURE,

		@SerializedName("pass")
		PASSAGE,

		@SerializedName("momUnlck")
		MOMENTARY_UNLOCK,

		@SerializedName("frznSec")
		FROZEN_SECURE,

		@SerializedName("frznPass")
		FROZEN_PASSAGE,

		@SerializedName("dne")
		DNE,

		@SerializedName("dvcFault")
		DVC_FAULT,

		@SerializedName("prvcySecd")
		PRIVACY_SECURED
}
