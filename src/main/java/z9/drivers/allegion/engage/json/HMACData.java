/*
 * Stores an HMAC value with its type label for Gson, under the JSON keys "hmacType" and "hmac".
 * Either constructor leaves both as strings: the byte-array form hex-encodes the digest through
 * Bytes.toHexString, so the JSON carries text rather than a byte array.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;
import z9.util.Bytes;

@Obfuscate
public class HMACData {
	
	@SerializedName("hmacType")
	public String hmacType;
	
	@SerializedName("hmac")
	public String hmac;
	
	public HMACData() {
	}

	public HMACData(String hmacType, String hmac) {
		this.hmacType = hmacType;
		this.hmac = hmac;
	}

	public HMACData(String hmacType, byte[] hmac) {
		this.hmacType = hmacType;
		this.hmac = Bytes.toHexString(hmac);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HMACData [");
		if (hmacType != null) {
			builder.append("hmacType=");
			builder.append(hmacType);
			builder.append(", ");
		}
		if (hmac != null) {
			builder.append("hmac=");
			builder.append(hmac);
		}
		builder.append("]");
		return builder.toString();
	}
	
}
