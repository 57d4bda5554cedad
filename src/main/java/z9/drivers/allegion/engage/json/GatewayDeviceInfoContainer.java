/*
 * Wraps a GatewayDeviceInfo under the top-level JSON key gatewayDeviceInfo for Gson; toString
 * labels its output GatewayDeviceInfoResult and includes the inner object only when it is present.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class GatewayDeviceInfoContainer {
	@SerializedName("gatewayDeviceInfo")
	public GatewayDeviceInfo gatewayDeviceInfo;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayDeviceInfoResult [");
		if (gatewayDeviceInfo != null) {
			builder.append("gatewayDeviceInfo=");
			builder.append(gatewayDeviceInfo);
		}
		builder.append("]");
		return builder.toString();
	}
}
