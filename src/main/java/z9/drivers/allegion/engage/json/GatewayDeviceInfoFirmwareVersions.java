/*
 * Maps the JSON keys main and macAdr onto main and macAddress; both stay plain strings, with no
 * parsing.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class GatewayDeviceInfoFirmwareVersions {
	@SerializedName("main")
	public String main;
	
	@SerializedName("macAdr")
	public String macAddress;
	
	/**
	 * Only fields that are not null are printed.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayDeviceInfoFirmwareVersions [");
		if (main != null) {
			builder.append("main=");
			builder.append(main);
			builder.append(", ");
		}
		if (macAddress != null) {
			builder.append("macAddress=");
			builder.append(macAddress);
		}
		builder.append("]");
		return builder.toString();
	}
}
