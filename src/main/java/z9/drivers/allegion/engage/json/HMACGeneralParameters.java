/*
 * Holds general HMAC settings that Gson maps to and from JSON: a main serial number, a message
 * timestamp kept as unparsed text, and an on/off flag for HMAC. Gson can use the no-argument
 * constructor when reading, and the three-argument one fills every field for sending.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.serializers.TFBooleanSerializer;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class HMACGeneralParameters {
	
	@SerializedName("mainSN")
	public String mainSerialNumber;
	
	@SerializedName("msgTS")
	public String messageTimestamp;
	
	/**
	 * Read and written through TFBooleanSerializer instead of Gson's plain boolean handling; being
	 * a Boolean it can also be null, which toString then leaves out.
	 */
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("hmacEnable")
	public Boolean hmacEnable;
	
	public HMACGeneralParameters() {
	}
	
	public HMACGeneralParameters(String mainSerialNumber, String messageTimestamp, Boolean hmacEnable) {
		this.mainSerialNumber = mainSerialNumber;
		this.messageTimestamp = messageTimestamp;
		this.hmacEnable = hmacEnable;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HMACGeneralParameters [");
		if (mainSerialNumber != null) {
			builder.append("mainSerialNumber=");
			builder.append(mainSerialNumber);
			builder.append(", ");
		}
		if (messageTimestamp != null) {
			builder.append("messageTimestamp=");
			builder.append(messageTimestamp);
			builder.append(", ");
		}
		if (hmacEnable != null) {
			builder.append("hmacEnable=");
			builder.append(hmacEnable);
		}
		builder.append("]");
		return builder.toString();
	}

}
