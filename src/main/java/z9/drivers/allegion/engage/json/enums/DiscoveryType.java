/*
 * Host discovery types written by Gson as "ipAddr", "dmnNm" or "srvcNm"; case matters when
 * reading.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum DiscoveryType
{
	@SerializedName("ipAddr")
	IP_ADDR,

	@SerializedName("dmnNm")
	DOMAIN_NAME,

	@SerializedName("srvcNm")
	SERVICE_NAME;
}
