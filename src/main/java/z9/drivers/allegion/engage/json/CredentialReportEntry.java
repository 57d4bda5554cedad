/*
 * Pairs a credential value with a time, both as Strings mapped by Gson, and toString prints
 * whichever is set.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class CredentialReportEntry {

	@SerializedName("cred")
	public String cred;

	@SerializedName("time")
	public String time;

	/**
	 * Gson uses this no-args constructor when reading JSON; the two-argument one below is for code
	 * that builds entries.
	 */
	public CredentialReportEntry() {}

	/**
	 * credentialValue is stored in cred as given and neither argument is checked; a null just
	 * leaves that field out of toString.
	 */
	public CredentialReportEntry(final String credentialValue, final String time) {
		this.cred = credentialValue;
		this.time = time;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CredentialReportEntry [");
		if (cred != null) {
			builder.append("cred=");
			builder.append(cred);
			builder.append(", ");
		}
		if (time != null) {
			builder.append("time=");
			builder.append(time);
		}
		builder.append("]");
		return builder.toString();
	}

}
