/*
 * Gson-mapped Wi-Fi network settings, each field stored under an abbreviated or differently cased
 * JSON key such as "Ssid" or "Psswd"; secureConnection goes through HTTP_S_BooleanSerializer
 * instead of Gson's default boolean handling, and toString builds a readable summary.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.DiscoveryType;
import z9.drivers.allegion.engage.json.enums.WifiSecurity;
import z9.drivers.allegion.engage.json.serializers.HTTP_S_BooleanSerializer;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class WifiSettings
{
	/** Wifi SSID */
	@SerializedName("Ssid")
	public String ssid;

	/** Wifi Password */
	@SerializedName("Psswd")
	public String password;

	/** Wifi Username (if applicable) */
	@SerializedName("usrNm")
	public String username;

	/** Wifi Security */
	@SerializedName("wifiSec")
	public WifiSecurity wifiSecurity;

	/** Wifi Key Index */
	@SerializedName("kyIndx")
	public Integer keyIndex;

	/** Discovery Type */
	@SerializedName("dscvryTyp")
	public DiscoveryType discoveryType;

	/** Host secure connection. */
	@JsonAdapter(HTTP_S_BooleanSerializer.class)
	@SerializedName("scrCnn")
	public Boolean secureConnection;

	/** IP address */
	@SerializedName("Ip")
	public String ip;

	/** DNS address */
	@SerializedName("ipDNS")
	public String ipDNS;
	
	/** Alternate DNS address */
	@SerializedName("altDNS")
	public String alternateDNS;

	@Override
	public String toString()
	{
		// Null fields are left out and every field but the last is followed by ", ", so with only
		// ssid set the result is "WifiSettings [ssid=net, ]".
		StringBuilder builder = new StringBuilder();
		builder.append("WifiSettings [");
		if (ssid != null) {
			builder.append("ssid=");
			builder.append(ssid);
			builder.append(", ");
		}
		if (password != null) {
			builder.append("password=");
			// the password itself is kept out of the text
			builder.append("****");
			builder.append(", ");
		}
		if (username != null) {
			builder.append("username=");
			builder.append(username);
			builder.append(", ");
		}
		if (wifiSecurity != null) {
			builder.append("wifiSecurity=");
			builder.append(wifiSecurity);
			builder.append(", ");
		}
		// keyIndex is an Integer, so an absent key stays null and is omitted here rather than
		// printed as 0.
		if (keyIndex != null) {
			builder.append("keyIndex=");
			builder.append(keyIndex);
			builder.append(", ");
		}
		if (discoveryType != null) {
			builder.append("discoveryType=");
			builder.append(discoveryType);
			builder.append(", ");
		}
		// Printed as Java true or false, independent of the form the JSON adapter gives this
		// field.
		if (secureConnection != null) {
			builder.append("secureConnection=");
			builder.append(secureConnection);
			builder.append(", ");
		}
		if (ip != null) {
			builder.append("ip=");
			builder.append(ip);
			builder.append(", ");
		}
		if (ipDNS != null) {
			builder.append("ipDNS=");
			builder.append(ipDNS);
			builder.append(", ");
		}
		if (alternateDNS != null) {
			builder.append("alternateDNS=");
			builder.append(alternateDNS);
		}
		builder.append("]");
		return builder.toString();
	}
}
