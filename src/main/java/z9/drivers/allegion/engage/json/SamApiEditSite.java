/*
 * Pairs a site name with an IsEngageManaged flag under capitalized JSON keys; toString lists
 * whichever is non-null, e.g. "SamApiEditSite [isEngageManaged=true]" when only the flag is set.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class SamApiEditSite {
	@SerializedName("Name")
	public String name;

	@SerializedName("IsEngageManaged")
	public Boolean isEngageManaged;

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SamApiEditSite [");
		if (name != null) {
			builder.append("name=");
			builder.append(name);
			builder.append(", ");
		}
		if (isEngageManaged != null) {
			builder.append("isEngageManaged=");
			builder.append(isEngageManaged);
		}
		builder.append("]");
		return builder.toString();
	}
}
