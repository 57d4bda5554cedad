/*
 * Maps a gateway's device information report onto public fields through Gson, as nested holders
 * for profile, firmware, network and mode settings plus lists of supported features and
 * edge-device firmware entries. Several JSON keys also appear in other payloads (dvcProfile,
 * fwVer, wifiStngs, gatewayIpModeConfig, edgeDeviceFwUrls). Only dvcProfile and edgeDeviceFwUrls
 * reuse the same Java type, and the others use gateway-specific types. A missing key leaves its
 * field null, and toString prints the non-null fields in order.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import z9.drivers.allegion.engage.json.enums.GatewayFeature;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class GatewayDeviceInfo {
	@SerializedName("dvcProfile")
	public DeviceProfile deviceProfile;
	
	@SerializedName("fwVer")
	public GatewayDeviceInfoFirmwareVersions firmwareVersions;
	
	@SerializedName("wifiStngs")
	public GatewayDeviceInfoWifiSettings wifiSettings;
	
	@SerializedName("gatewayParameters")
	public GatewayDeviceInfoParameters gatewayParameters;
	
	@SerializedName("ipv4Interfaces")
	public GatewayDeviceInfoIpv4Interfaces ipv4Interfaces;
	
	@SerializedName("gatewayRsiModeConfig")
	public GatewayDeviceInfoRsiModeConfig gatewayRsiModeConfig;
	
	@SerializedName("gatewayIpModeConfig")
	public GatewayDeviceInfoIpModeConfig gatewayIpModeConfig;
	
	/**
	 * Each entry is a GatewayFeature enum, and Gson's default enum handling puts null in the list
	 * for a string it cannot match.
	 */
	@SerializedName("gatewayFeatureList")
	public List<GatewayFeature> gatewayFeatureList;
	
	@SerializedName("edgeDeviceFwUrls")
	public List<GatewayDeviceInfoEdgeDeviceFirmwareUpdate> edgeDeviceFwUrls;
	
	/**
	 * For example, with only deviceProfile and edgeDeviceFwUrls set the result is
	 * GatewayDeviceInfo [deviceProfile=..., edgeDeviceFwUrls=[...]], where the list prints through
	 * its own toString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayDeviceInfo [");
		if (deviceProfile != null) {
			builder.append("deviceProfile=");
			builder.append(deviceProfile);
			builder.append(", ");
		}
		if (firmwareVersions != null) {
			builder.append("firmwareVersions=");
			builder.append(firmwareVersions);
			builder.append(", ");
		}
		if (wifiSettings != null) {
			builder.append("wifiSettings=");
			builder.append(wifiSettings);
			builder.append(", ");
		}
		if (gatewayParameters != null) {
			builder.append("gatewayParameters=");
			builder.append(gatewayParameters);
			builder.append(", ");
		}
		if (ipv4Interfaces != null) {
			builder.append("ipv4Interfaces=");
			builder.append(ipv4Interfaces);
			builder.append(", ");
		}
		if (gatewayRsiModeConfig != null) {
			builder.append("gatewayRsiModeConfig=");
			builder.append(gatewayRsiModeConfig);
			builder.append(", ");
		}
		if (gatewayIpModeConfig != null) {
			builder.append("gatewayIpModeConfig=");
			builder.append(gatewayIpModeConfig);
			builder.append(", ");
		}
		if (gatewayFeatureList != null) {
			builder.append("gatewayFeatureList=");
			builder.append(gatewayFeatureList);
			builder.append(", ");
		}
		if (edgeDeviceFwUrls != null) {
			builder.append("edgeDeviceFwUrls=");
			builder.append(edgeDeviceFwUrls);
		}
		builder.append("]");
		return builder.toString();
	}
}
