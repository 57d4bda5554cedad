/*
 * Wraps a GatewayConfig under the top-level JSON key gatewayConfig so Gson can read or write that
 * envelope; toString shows the inner configuration only when it is present.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class GatewayConfigContainer {
	@SerializedName("gatewayConfig")
	public GatewayConfig gatewayConfig;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayConfigContainer [");
		if (gatewayConfig != null) {
			builder.append("gatewayConfig=");
			builder.append(gatewayConfig);
		}
		builder.append("]");
		return builder.toString();
	}
}
