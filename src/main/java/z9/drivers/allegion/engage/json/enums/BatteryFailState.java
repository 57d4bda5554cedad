/*
 * Battery-fail states Gson maps to "asIs", "safe" and "sec"; unmatched strings deserialize to
 * null.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum BatteryFailState
{
	@SerializedName("asIs")
	AS_IS,

	@SerializedName("safe")
	SAFE,

	@SerializedName("sec")
	SECURE,;
}
