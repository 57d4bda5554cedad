/*
 * Formats Gson maps to "disbld" and "64bCSN"; _64_BIT_CSN starts with an underscore because
 * identifiers cannot begin with a digit.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum IClassFormat
{
	@SerializedName("disbld")
	DISABLED,

	@SerializedName("64bCSN")
	_64_BIT_CSN,;
}
