/*
 * Holds one linked lock's firmware report: its link id, version and update state, read from the
 * JSON keys linkId, fwVer and fwUpdateStatus.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.FirmwareUpdateStatus;
import z9.obfuscation.Obfuscate;

/**
 * The firmware of one linked lock, in {@link GatewayDeviceInfoEdgeDeviceFirmwareUpdate#extendedStatus}.
 */
@Obfuscate
public class GatewayDeviceInfoEdgeDeviceFirmwareUpdateStatus {
	@SerializedName("linkId")
	public String linkId;
	
	@SerializedName("fwVer")
	public String firmwareVersion;
	
	/**
	 * Gson maps the reported status text onto a FirmwareUpdateStatus constant.
	 */
	@SerializedName("fwUpdateStatus")
	public FirmwareUpdateStatus firmwareUpdateStatus;
	
	/**
	 * Null fields are skipped, so the text shows only what the report carried.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayDeviceInfoEdgeDeviceFirmwareUpdateStatus [");
		if (linkId != null) {
			builder.append("linkId=");
			builder.append(linkId);
			builder.append(", ");
		}
		if (firmwareVersion != null) {
			builder.append("firmwareVersion=");
			builder.append(firmwareVersion);
			builder.append(", ");
		}
		if (firmwareUpdateStatus != null) {
			builder.append("firmwareUpdateStatus=");
			builder.append(firmwareUpdateStatus);
		}
		builder.append("]");
		return builder.toString();
	}
}
