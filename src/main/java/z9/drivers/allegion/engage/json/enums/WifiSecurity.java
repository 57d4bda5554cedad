/*
 * Wi-Fi security settings with JSON names such as "prsnl" for WPA personal and "entrprs" for WPA
 * enterprise.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum WifiSecurity
{
	@SerializedName("")
	NONE,
	@SerializedName("prsnl")
	WPA_PERSONAL,
	@SerializedName("entrprs")
	WPA_ENTERPRISE,
	@SerializedName("open")
	OPEN,
	@SerializedName("wep")
	WEP
}
