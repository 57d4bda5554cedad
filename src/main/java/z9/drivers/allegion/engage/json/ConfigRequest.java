/*
 * Wraps a lock Config as the single JSON member "config", the body shape of the config update;
 * toString leaves the member out when it is null.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

/**
 * Body of PUT /edgeDevices/{linkId}/config.
 */
@Obfuscate
public class ConfigRequest {
	@SerializedName("config")
	public Config config;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ConfigRequest [");
		if (config != null) {
			builder.append("config=");
			builder.append(config);
		}
		builder.append("]");
		return builder.toString();
	}
}
