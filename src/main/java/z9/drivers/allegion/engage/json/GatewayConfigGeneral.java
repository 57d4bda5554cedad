/*
 * Maps the general gateway settings of a configuration payload onto public fields through Gson.
 * Flags are boxed Booleans and times are EngageDateTime holders, so a key missing from the JSON
 * stays null rather than becoming false or zero. toString lists the non-null settings in
 * declaration order.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.HostConnectionType;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class GatewayConfigGeneral {
	@SerializedName("deviceName")
	public String deviceName;
	
	/**
	 * Gson reads this enum from a JSON string, and its default enum handling yields null for a
	 * string that matches no constant.
	 */
	@SerializedName("hostProtocol")
	public HostConnectionType hostProtocol;
	
	/**
	 * A null here means the key was absent, which is different from an explicit false.
	 */
	@SerializedName("sshEnable")
	public Boolean sshEnable;
	
	/**
	 * Convert these times with EngageDateTime.getTime and a zone, which returns null for empty,
	 * "0" or unsupported-length strings.
	 */
	@SerializedName("rtcTime")
	public EngageDateTime rtcTime;
	
	@SerializedName("dstEnable")
	public Boolean dstEnable;
	
	/**
	 * These stay as raw strings because nothing in this class parses the DST start and end values.
	 */
	@SerializedName("dstStart")
	public String dstStart;
	
	@SerializedName("dstEnd")
	public String dstEnd;
	
	@SerializedName("fwurl")
	public String firmwareUrl;
	
	@SerializedName("fwDwnldTm")
	public EngageDateTime firmwareDownloadTime;
	
	@SerializedName("fwImplTm")
	public EngageDateTime firmwareImplementTime;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayConfigGeneral [");
		if (deviceName != null) {
			builder.append("deviceName=");
			builder.append(deviceName);
			builder.append(", ");
		}
		if (hostProtocol != null) {
			builder.append("hostProtocol=");
			builder.append(hostProtocol);
			builder.append(", ");
		}
		if (sshEnable != null) {
			builder.append("sshEnable=");
			builder.append(sshEnable);
			builder.append(", ");
		}
		if (rtcTime != null) {
			builder.append("rtcTime=");
			builder.append(rtcTime);
			builder.append(", ");
		}
		if (dstEnable != null) {
			builder.append("dstEnable=");
			builder.append(dstEnable);
			builder.append(", ");
		}
		if (dstStart != null) {
			builder.append("dstStart=");
			builder.append(dstStart);
			builder.append(", ");
		}
		if (dstEnd != null) {
			builder.append("dstEnd=");
			builder.append(dstEnd);
			builder.append(", ");
		}
		if (firmwareUrl != null) {
			builder.append("firmwareUrl=");
			builder.append(firmwareUrl);
			builder.append(", ");
		}
		if (firmwareDownloadTime != null) {
			builder.append("firmwareDownloadTime=");
			builder.append(firmwareDownloadTime);
			builder.append(", ");
		}
		if (firmwareImplementTime != null) {
			builder.append("firmwareImplementTime=");
			builder.append(firmwareImplementTime);
		}
		builder.append("]");
		return builder.toString();
	}
}
