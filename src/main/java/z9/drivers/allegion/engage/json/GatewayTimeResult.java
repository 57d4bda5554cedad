/*
 * Outer object of the time reply: the clock sits two levels down, under gatewayTime and then
 * rtcTime.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

/**
 * Response of GET /gateway/time.
 */
@Obfuscate
public class GatewayTimeResult {
	@SerializedName("gatewayTime")
	public GatewayTime gatewayTime;
	
	/**
	 * A missing gatewayTime prints as empty brackets.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayTimeResult [");
		if (gatewayTime != null) {
			builder.append("gatewayTime=");
			builder.append(gatewayTime);
		}
		builder.append("]");
		return builder.toString();
	}
}
