/*
 * Host connection types Gson maps to strings whose text differs from the constant names, e.g.
 * IP_SERVER is "ipEngage".
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum HostConnectionType
{
	@SerializedName("rs485Rsi")
	UNKNOWN,

	@SerializedName("ipEngage")
	IP_SERVER,

	@SerializedName("ipClient")
	IP_CLIENT;
}
