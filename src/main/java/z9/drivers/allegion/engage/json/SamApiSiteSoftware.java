/*
 * Gson data object pairing a site software name with its key, bound to the JSON members "Name" and
 * "Key".
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class SamApiSiteSoftware {
	@SerializedName("Name")
	public String name;

	@SerializedName("Key")
	public String key;

	public SamApiSiteSoftware() {
	}

	public SamApiSiteSoftware(final String name, final String key) {
		this.name = name;
		this.key = key;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SamApiSiteSoftware [");
		// Null fields are left out, and the separator always follows the name, so a name "A" with
		// a null key prints as "SamApiSiteSoftware [name=A, ]".
		if (name != null) {
			builder.append("name=");
			builder.append(name);
			builder.append(", ");
		}
		if (key != null) {
			builder.append("key=");
			builder.append(key);
		}
		builder.append("]");
		return builder.toString();
	}

}
