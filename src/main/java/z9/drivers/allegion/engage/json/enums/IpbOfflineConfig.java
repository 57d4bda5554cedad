/*
 * Offline behaviors Gson maps to "disbld", "lckUnlk" and "dsbRdr"; IpbOnlineConfig shares the
 * first two strings.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum IpbOfflineConfig
{
	@SerializedName("disbld")
	DISABLED,

	@SerializedName("lckUnlk")
	LOCK_UNLOCK,

	@SerializedName("dsbRdr")
	DISABLE_READER,;
}
