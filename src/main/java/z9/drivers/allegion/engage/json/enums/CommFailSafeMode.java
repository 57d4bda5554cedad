/*
 * Comm-fail modes Gson maps to "asIs", "sec" and "safe"; unmatched strings deserialize to null.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum CommFailSafeMode
{
	@SerializedName("asIs")
	AS_IS,

	@SerializedName("sec")
	SECURE,

	@SerializedName("safe")
	SAFE,;
}
