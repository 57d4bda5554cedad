/*
 * Maps a device's host connection settings to JSON: discovery type, a secure-connection flag, an
 * IP address and two DNS server strings. No constructor is declared, so instances are built by
 * Gson or by assigning the public fields, and toString lists only the fields that are non-null.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.DiscoveryType;
import z9.drivers.allegion.engage.json.serializers.HTTP_S_BooleanSerializer;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class HostConfig {
	
	@SerializedName("dscvryTyp")
	public DiscoveryType discoveryType;
	
	/**
	 * Its wire form is set by HTTP_S_BooleanSerializer rather than by a JSON true or false
	 * literal, so changing that adapter changes how this key is read and written.
	 */
	@JsonAdapter(HTTP_S_BooleanSerializer.class)
	@SerializedName("scrCnn")
	public Boolean secureConnection;
	
	@SerializedName("ip")
	public String ip;
	
	@SerializedName("ipDNS")
	public String ipDNS;
	
	@SerializedName("altDNS")
	public String alternateDNS;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HostConfig [");
		if (discoveryType != null) {
			builder.append("discoveryType=");
			builder.append(discoveryType);
			builder.append(", ");
		}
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
