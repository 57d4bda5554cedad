/*
 * Holds a site's name, Base64 key, IsEngageManaged flag, default host address and software key
 * under capitalized JSON keys. A copy constructor duplicates an existing instance. toString prints
 * the non-null fields, with base64Key reduced to a fixed mask.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import edu.umd.cs.findbugs.annotations.NonNull;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class SamApiRegisterSite {
	@SerializedName("SiteName")
	public String siteName;

	@SerializedName("Base64Key")
	public String base64Key;

	@SerializedName("IsEngageManaged")
	public Boolean isEngageManaged;

	@SerializedName("DefaultHostAddress")
	public String defaultHostAddress;

	@SerializedName("SiteSoftwareKey")
	public String siteSoftwareKey;

	/**
	 * Needed explicitly because declaring the copy constructor removes Java's implicit no-arg
	 * constructor.
	 */
	public SamApiRegisterSite() {
	}

	public SamApiRegisterSite(@NonNull SamApiRegisterSite src) {
		siteName = src.siteName;
		base64Key = src.base64Key;
		isEngageManaged = src.isEngageManaged;
		defaultHostAddress = src.defaultHostAddress;
		siteSoftwareKey = src.siteSoftwareKey;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SamApiRegisterSite [");
		if (siteName != null) {
			builder.append("siteName=");
			builder.append(siteName);
			builder.append(", ");
		}
		if (base64Key != null) {
			builder.append("base64Key=");
			// Shows only that a key is present: the key's value is replaced by a fixed run of
			// asterisks and never appears in the returned string.
			builder.append("********");
			builder.append(", ");
		}
		if (isEngageManaged != null) {
			builder.append("isEngageManaged=");
			builder.append(isEngageManaged);
			builder.append(", ");
		}
		if (defaultHostAddress != null) {
			builder.append("defaultHostAddress=");
			builder.append(defaultHostAddress);
			builder.append(", ");
		}
		if (siteSoftwareKey != null) {
			builder.append("siteSoftwareKey=");
			builder.append(siteSoftwareKey);
		}
		builder.append("]");
		return builder.toString();
	}

}
