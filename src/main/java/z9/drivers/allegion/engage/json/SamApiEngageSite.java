/*
 * Describes a site by reference, name and IsEngageManaged flag under capitalized JSON keys.
 * Instances are built either empty, for Gson to fill, or directly through the three-argument
 * constructor. toString prints the non-null fields.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class SamApiEngageSite {
	@SerializedName("SiteReference")
	public String siteReference;

	@SerializedName("Name")
	public String name;

	@SerializedName("IsEngageManaged")
	public Boolean isEngageManaged;

	/**
	 * Declaring the three-argument constructor removes Java's implicit default constructor, so
	 * this explicit no-arg one keeps the class constructible without arguments, which Gson uses
	 * when one exists.
	 */
	public SamApiEngageSite() {
	}

	public SamApiEngageSite(final String siteReference, final String name, final Boolean isEngageManaged) {
		this.siteReference = siteReference;
		this.name = name;
		this.isEngageManaged = isEngageManaged;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SamApiEngageSite [");
		if (siteReference != null) {
			builder.append("siteReference=");
			builder.append(siteReference);
			builder.append(", ");
		}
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
