/*
 * Power source reported for a device, with "poe+" mapping to POE_PLUS.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum PowerInput
{
	@SerializedName("poe")
	POE,
	@SerializedName("poe+")
	POE_PLUS,
	@SerializedName("line")
	LINE
}
