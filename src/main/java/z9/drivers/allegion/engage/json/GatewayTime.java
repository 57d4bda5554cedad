/*
 * Wraps one clock reading under the JSON key rtcTime.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

/**
 * The gateway's clock, in {@link GatewayTimeResult}.
 */
@Obfuscate
public class GatewayTime {
	/**
	 * Typed as EngageDateTime, so parsing needs the Gson from AllegionEngageJsonApi.buildGson with
	 * its date adapter.
	 */
	@SerializedName("rtcTime")
	public EngageDateTime rtcTime;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GatewayTime [");
		if (rtcTime != null) {
			builder.append("rtcTime=");
			builder.append(rtcTime);
		}
		builder.append("]");
		return builder.toString();
	}
}
