/*
 * Network discovery methods Gson maps to "dhcp", "staticIP" and "zeroConf"; unmatched strings read
 * as null.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum DiscoveryMethod
{
	@SerializedName("dhcp")
	DHCP,

	@SerializedName("staticIP")
	STATIC_IP,

	@SerializedName("zeroConf")
	ZEROCONF,;
}
