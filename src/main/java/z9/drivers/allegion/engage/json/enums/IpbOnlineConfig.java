/*
 * Online behaviors Gson maps to "disbld" and "lckUnlk", a subset of IpbOfflineConfig's strings.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum IpbOnlineConfig
{
	@SerializedName("disbld")
	DISABLED,

	@SerializedName("lckUnlk")
	LOCK_UNLOCK;
}
