/*
 * Maps an access-point configuration to JSON through Gson, each @SerializedName giving the short
 * wire key; toString prints only the non-null fields and masks the password.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.WifiSecurity;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class ApConfig {

	@SerializedName("SSID")
	public String ssid;

	@SerializedName("psswd")
	public String password;

	@SerializedName("wifiSec")
	public WifiSecurity wifiSecurity;

	@SerializedName("kyIndx")
	public Integer keyIndex;

	@Override
	public String toString() {
		// For example, ssid "lab", any password and keyIndex 2 with wifiSecurity null give
		// "ApConfig [ssid=lab, password=****, keyIndex=2]"; keyIndex comes last, so no separator
		// follows it.
		StringBuilder builder = new StringBuilder();
		builder.append("ApConfig [");
		if (ssid != null) {
			builder.append("ssid=");
			builder.append(ssid);
			builder.append(", ");
		}
		if (password != null) {
			builder.append("password=");
			// the password itself is kept out of the text
			builder.append("****");
			builder.append(", ");
		}
		if (wifiSecurity != null) {
			builder.append("wifiSecurity=");
			builder.append(wifiSecurity);
			builder.append(", ");
		}
		if (keyIndex != null) {
			builder.append("keyIndex=");
			builder.append(keyIndex);
		}
		builder.append("]");
		return builder.toString();
	}

}
