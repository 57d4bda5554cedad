/*
 * Wraps a single SamApiGatewayUserPassword under the JSON key "credentials", nesting it one object
 * deep; toString delegates to the nested object's own toString.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class SamApiGatewayCredentials {
	@SerializedName("credentials")
	public SamApiGatewayUserPassword credentials;

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SamApiGatewayCredentials [");
		if (credentials != null) {
			builder.append("credentials=");
			builder.append(credentials);
		}
		builder.append("]");
		return builder.toString();
	}

}
