/*
 * Card data formats the reader can be configured for, each bound to the abbreviated string Gson
 * uses in JSON, such as "75bPIV" for the 75-bit PIV format.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum PIVConfig
{
	@SerializedName("disbld")
	DISABLED,

	// Proximity (13.56Mhz) Only
	@SerializedName("75bPIV")
	_75_BIT_PIV,

	// Proximity (13.56Mhz) Only
	@SerializedName("58bTWIC_CAC")
	_58_BIT_TWIC_CAC,

	// Proximity & BLE
	@SerializedName("14443PIV200b")
	_14443_PIV_200_BIT,

	// Proximity & BLE
	@SerializedName("64bBCD_TWIC")
	_64_BIT_BCD_TWIC,

	// Proximity & BLE
	@SerializedName("83bTWIC_CAC")
	_83_BIT_TWIC_CAC,

	// Proximity & BLE
	@SerializedName("66bTWIC_CAC")
	_66_BIT_TWIC_CAC,

	// Proximity & BLE
	@SerializedName("64bTWIC")
	_64_BIT_TWIC,

	// Proximity & BLE
	@SerializedName("91bTWIC_CAC")
	_91_BIT_TWIC_CAC,

	/**
	 * Each of the 40, 64 and 128 bit BCD widths has a plain and a reversed form, the reversed one
	 * marked "Rev" in its JSON name.
	 */
	@SerializedName("40bBCD")
	_40_BIT_BCD,

	@SerializedName("40bRevBCD")
	_40_BIT_REVERSE_BCD,

	@SerializedName("64bBCD")
	_64_BIT_BCD,

	@SerializedName("64bRevBCD")
	_64_BIT_REVERSE_BCD,

	@SerializedName("128bBCD")
	_128_BIT_BCD,

	@SerializedName("128bRevBCD")
	_128_BIT_REVERSE_BCD,

	@SerializedName("58bAMAG")
	_58_BIT_AMAG
}
