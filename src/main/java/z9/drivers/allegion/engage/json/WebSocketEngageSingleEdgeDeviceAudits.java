/*
 * Wraps the audits of one edge device under the JSON key "edgeDevice" for Gson mapping; toString
 * includes that field only when it is non-null, otherwise the text is just the label and empty
 * brackets.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

/**
 * Audits of a single edge device
 */
@Obfuscate
public class WebSocketEngageSingleEdgeDeviceAudits
{
	@SerializedName("edgeDevice")
	public EdgeDeviceAudits edgeDevice;

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("WebSocketEngageSingleEdgeDeviceAudit [");
		if (edgeDevice != null) {
			builder.append("edgeDevice=");
			builder.append(edgeDevice);
		}
		builder.append("]");
		return builder.toString();
	}
}
