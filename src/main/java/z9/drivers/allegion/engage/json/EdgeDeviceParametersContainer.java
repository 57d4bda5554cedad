/*
 * Wraps an EdgeDeviceParameters object under the top-level JSON key edgeDevice, so Gson can read
 * or write a payload whose only member is that object; toString shows the inner object only when
 * it is present.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class EdgeDeviceParametersContainer {
	@SerializedName("edgeDevice")
	public EdgeDeviceParameters edgeDevice;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("EdgeDeviceParametersContainer [");
		if (edgeDevice != null) {
			builder.append("edgeDevice=");
			builder.append(edgeDevice);
		}
		builder.append("]");
		return builder.toString();
	}
}
