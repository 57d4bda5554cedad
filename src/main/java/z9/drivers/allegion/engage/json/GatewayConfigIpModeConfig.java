/*
 * Maps a gateway's IP interface settings onto public fields through Gson, covering addressing,
 * DNS, server URLs and a keep-alive value. Apart from the enable flag and the discovery method,
 * every value is a raw string that gets no format check here. The enable flag goes through
 * TFBooleanSerializer instead of Gson's built-in boolean handling, so its JSON form is whatever
 * that adapter reads and writes. toString prints the non-null fields in declaration order.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.DiscoveryMethod;
import z9.drivers.allegion.engage.json.serializers.TFBooleanSerializer;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class GatewayConfigIpModeConfig {
	@SerializedName("interfaceId")
	public String interfaceId;
	
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("interfaceEnable")
	public Boolean interfaceEnable;
	
	/**
	 * Gson's default enum handling leaves this field null when the string names no DiscoveryMethod
	 * constant.
	 */
	@SerializedName("discoveryMethod")
	public DiscoveryMethod discoveryMethod;
	
	/**
	 * The address fields keep text exactly as received, and nothing here checks that they are
	 * valid IP addresses or that netmask matches fixedIpAddr.
	 */
	@SerializedName("fixedIpAddr")
	public String fixedIpAddr;
	
	@SerializedName("defGatewayIpAddr")
	public String defaultGatewayIpAddr;
	
	@SerializedName("netmask")
	public String netmask;
	
	@SerializedName("ipDnsAddr")
	public String ipDnsAddr;
	
	@SerializedName("altDnsAddr")
	public String alternateDnsAddr;
	
	@SerializedName("ipServerURL")
	public String ipServerURL;
	
	@SerializedName("caServerURL")
	public String caServerURL;
	
	/**
	 * This value is kept as a string, so any unit or numeric parsing happens outside this class.
	 */
	@SerializedName("wsKeepAlive")
	public String wsKeepAlive;
	
	/**
	 * For example, with only interfaceId and wsKeepAlive set the result is
	 * GatewayConfigIpModeConfig [interfaceId=..., wsKeepAlive=...].
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayConfigIpModeConfig [");
		if (interfaceId != null) {
			builder.append("interfaceId=");
			builder.append(interfaceId);
			builder.append(", ");
		}
		if (interfaceEnable != null) {
			builder.append("interfaceEnable=");
			builder.append(interfaceEnable);
			builder.append(", ");
		}
		if (discoveryMethod != null) {
			builder.append("discoveryMethod=");
			builder.append(discoveryMethod);
			builder.append(", ");
		}
		if (fixedIpAddr != null) {
			builder.append("fixedIpAddr=");
			builder.append(fixedIpAddr);
			builder.append(", ");
		}
		if (defaultGatewayIpAddr != null) {
			builder.append("defaultGatewayIpAddr=");
			builder.append(defaultGatewayIpAddr);
			builder.append(", ");
		}
		if (netmask != null) {
			builder.append("netmask=");
			builder.append(netmask);
			builder.append(", ");
		}
		if (ipDnsAddr != null) {
			builder.append("ipDnsAddr=");
			builder.append(ipDnsAddr);
			builder.append(", ");
		}
		if (alternateDnsAddr != null) {
			builder.append("alternateDnsAddr=");
			builder.append(alternateDnsAddr);
			builder.append(", ");
		}
		if (ipServerURL != null) {
			builder.append("ipServerURL=");
			builder.append(ipServerURL);
			builder.append(", ");
		}
		if (caServerURL != null) {
			builder.append("caServerURL=");
			builder.append(caServerURL);
			builder.append(", ");
		}
		if (wsKeepAlive != null) {
			builder.append("wsKeepAlive=");
			builder.append(wsKeepAlive);
		}
		builder.append("]");
		return builder.toString();
	}
}
