package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

/**
 * These are long wire spellings such as "momentaryUnlock", while LockState_Status uses short ones
 * such as "momUnlck". The two enums cannot be swapped on the wire, even where constant names
 * match.
 */
@Obfuscate
public enum LockState_State
{
	@SerializedName("secure")
	SECURE,

	@SerializedName("passage")
	PASSAGE,

	@SerializedName("momentaryUnlock")
	MOMENTARY_UNLOCK, // in impulse relock mode

	@SerializedName("frozenSecure")
	FROZEN_SECURE, // in privacy mode (button in or out)

	@SerializedName("frozenPassage")
	FROZEN_PASSAGE, // button out of privacy pass-through to auxiliary lock

	// Auxiliaries only
	@SerializedName("auxSecure")
	AUX_SECURE,
	@SerializedName("auxPassage")
	AUX_PASSAGE,
	@SerializedName("auxMomntUnlck")
	AUX_MOMENTARY_UNLOCK, // normal relock mode

	// Mains only
	@SerializedName("mainAuxMomUnlck")
	MAIN_AUX_MOMENTARY_UNLOCK, // Main in privacy but auxiliary lock momentary unlock
	@SerializedName("mainAuxPassage")
	MAIN_AUX_PASSAGE, // Main in privacy but auxiliary lock is passage
	@SerializedName("mainAuxSecure")
	MAIN_AUX_SECURE // Auxiliary lock forced secure in conjunction with main's privacy
}
