package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import z9.drivers.allegion.engage.json.enums.FirmwareUpdateMdl;
import z9.obfuscation.Obfuscate;

/**
 * The firmware the gateway is to push to its linked locks of one model, and how that update went on each of them.
 */
@Obfuscate
public class GatewayDeviceInfoEdgeDeviceFirmwareUpdate {
	@SerializedName("mdl")
	public FirmwareUpdateMdl model;
	
	@SerializedName("fwVer")
	public String firmwareVersion;
	
	@SerializedName("fwurl")
	public String firmwareUrl;
	
	/** "0": as soon as possible */
	@SerializedName("fwDwnldTm")
	public EngageDateTime firmwareDownloadTime;
	
	/** "0": as soon as possible */
	@SerializedName("fwImplTm")
	public EngageDateTime firmwareImplementTime;
	
	/** Reported by the gateway, one per linked lock of this model */
	@SerializedName("extendedStatus")
	public List<GatewayDeviceInfoEdgeDeviceFirmwareUpdateStatus> extendedStatus;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayDeviceInfoEdgeDeviceFirmwareUpdate [");
		if (model != null) {
			builder.append("model=");
			builder.append(model);
			builder.append(", ");
		}
		if (firmwareVersion != null) {
			builder.append("firmwareVersion=");
			builder.append(firmwareVersion);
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
			builder.append(", ");
		}
		if (extendedStatus != null) {
			builder.append("extendedStatus=");
			builder.append(extendedStatus);
		}
		builder.append("]");
		return builder.toString();
	}
}
