/*
 * Gateway features Gson maps to camel-case strings; "lockFwUpgrade" is abbreviated, so it cannot
 * be derived from LOCK_FIRMWARE_UPGRADE.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

/**
 * Gateway features
 */
@Obfuscate
public enum GatewayFeature
{
	@SerializedName("rsiMode")
	RSI_MODE,

	@SerializedName("ipServerMode")
	IP_SERVER_MODE,

	@SerializedName("ipClientMode")
	IP_CLIENT_MODE,

	@SerializedName("lockFwUpgrade")
	LOCK_FIRMWARE_UPGRADE,;
}
