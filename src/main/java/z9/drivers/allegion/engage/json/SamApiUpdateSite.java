/*
 * Carries a site name and IsEngageManaged flag under capitalized JSON keys, with a copy
 * constructor and a toString that prints the non-null fields.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import edu.umd.cs.findbugs.annotations.NonNull;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class SamApiUpdateSite {
	/**
	 * The Java field siteName maps to the JSON key "Name", not "SiteName" as in
	 * SamApiRegisterSite.
	 */
	@SerializedName("Name")
	public String siteName;

	@SerializedName("IsEngageManaged")
	public Boolean isEngageManaged;

	public SamApiUpdateSite() {
	}

	/**
	 * Copies both fields; String and Boolean are immutable, so later changes to src do not affect
	 * the copy.
	 */
	public SamApiUpdateSite(@NonNull SamApiUpdateSite src) {
		siteName = src.siteName;
		isEngageManaged = src.isEngageManaged;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SamApiUpdateSite [");
		if (siteName != null) {
			builder.append("siteName=");
			builder.append(siteName);
			builder.append(", ");
		}
		if (isEngageManaged != null) {
			builder.append("isEngageManaged=");
			builder.append(isEngageManaged);
			builder.append(", ");
		}
		builder.append("]");
		return builder.toString();
	}

}
