/*
 * Gathers a gateway's configuration for JSON, with general settings, IP-mode network settings and
 * a list of edge-device firmware URL entries, each under its own Gson key; a missing key leaves
 * its field null, and toString prints only the parts that are present.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class GatewayConfig {
	@SerializedName("genGatewayConfig")
	public GatewayConfigGeneral generalGatewayConfig;
	
	@SerializedName("gatewayIpModeConfig")
	public GatewayConfigIpModeConfig gatewayIpModeConfig;
	
	/**
	 * GatewayDeviceInfo.edgeDeviceFwUrls uses the same element type and JSON key; a null list
	 * means the key was absent, while an empty list means the key was present with no entries.
	 */
	@SerializedName("edgeDeviceFwUrls")
	public List<GatewayDeviceInfoEdgeDeviceFirmwareUpdate> edgeDeviceFirmwareUrls;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayConfig [");
		if (generalGatewayConfig != null) {
			builder.append("generalGatewayConfig=");
			builder.append(generalGatewayConfig);
			builder.append(", ");
		}
		if (gatewayIpModeConfig != null) {
			builder.append("gatewayIpModeConfig=");
			builder.append(gatewayIpModeConfig);
			builder.append(", ");
		}
		if (edgeDeviceFirmwareUrls != null) {
			builder.append("edgeDeviceFirmwareUrls=");
			builder.append(edgeDeviceFirmwareUrls);
		}
		builder.append("]");
		return builder.toString();
	}
}
