/*
 * Maps the JSON keys hwVer, deviceName and mdl; the hardware version and the name stay strings,
 * while the model becomes a DeviceModel constant.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.DeviceModel;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class GatewayDeviceInfoParameters {
	@SerializedName("hwVer")
	public String hwVersion;
	
	@SerializedName("deviceName")
	public String deviceName;
	
	/**
	 * Uses the same DeviceModel enum that the SAM firmware lookup takes as its device type.
	 */
	@SerializedName("mdl")
	public DeviceModel model;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayDeviceInfoParameters [");
		if (hwVersion != null) {
			builder.append("hwVersion=");
			builder.append(hwVersion);
			builder.append(", ");
		}
		if (deviceName != null) {
			builder.append("deviceName=");
			builder.append(deviceName);
			builder.append(", ");
		}
		if (model != null) {
			builder.append("model=");
			builder.append(model);
		}
		builder.append("]");
		return builder.toString();
	}
}
