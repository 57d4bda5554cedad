/*
 * Lock operation modes, keyed in JSON by model-like strings.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum LockOperationMode
{
	/**
	 * Matches the JSON text "null", not a JSON null, which leaves the field null.
	 */
	@SerializedName("null")
	_NULL,

	@SerializedName("200")
	_200,
	@SerializedName("210")
	_210,
	@SerializedName("310")
	_310,
	@SerializedName("410rsi")
	_410_RSI,
	@SerializedName("410ip")
	_410_IP

}
