/*
 * Carries a new Wi-Fi access point configuration to be applied later: an enable flag, the new
 * SSID, password, username and security type, and the time the new settings start. Only the
 * implicit no-argument constructor exists, so values are set field by field or filled by Gson, and
 * toString skips null fields.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.WifiSecurity;
import z9.drivers.allegion.engage.json.serializers.TFBooleanSerializer;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class NewAccessPointConfig {
	
	/**
	 * Encoded through TFBooleanSerializer rather than as a plain JSON boolean.
	 */
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("apCfgNewEn")
	public Boolean apConfigNewEnable;
	
	@SerializedName("ssidNew")
	public String ssidNew;
	
	/**
	 * Gson writes this field as plain text in the JSON body; the masking in toString changes only
	 * the toString output, not what is serialized.
	 */
	@SerializedName("psswdNew")
	public String passwordNew;
	
	@SerializedName("usrNmNew")
	public String usernameNew;
	
	@SerializedName("wifiSecNew")
	public WifiSecurity wifiSecurityNew;
	
	@SerializedName("apCfgNewStrtTm")
	public EngageDateTime apConfigNewStartTime;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NewAccessPointConfig [");
		if (apConfigNewEnable != null) {
			builder.append("apConfigNewEnable=");
			builder.append(apConfigNewEnable);
			builder.append(", ");
		}
		if (ssidNew != null) {
			builder.append("ssidNew=");
			builder.append(ssidNew);
			builder.append(", ");
		}
		if (passwordNew != null) {
			builder.append("passwordNew=");
			// the password itself is kept out of the text
			builder.append("****");
			builder.append(", ");
		}
		if (usernameNew != null) {
			builder.append("usernameNew=");
			builder.append(usernameNew);
			builder.append(", ");
		}
		if (wifiSecurityNew != null) {
			builder.append("wifiSecurityNew=");
			builder.append(wifiSecurityNew);
			builder.append(", ");
		}
		if (apConfigNewStartTime != null) {
			builder.append("apConfigNewStartTime=");
			builder.append(apConfigNewStartTime);
		}
		builder.append("]");
		return builder.toString();
	}

}
