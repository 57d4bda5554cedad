/*
 * Describes the current certificate by its URL and hash, with optional HMAC parameters and data
 * held as nested objects. toString prints the set fields and nests the inner objects' own toString
 * output.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class CurrentCertificateInfo {

	@SerializedName("cert_url")
	public String certificateUrl;

	@SerializedName("hash")
	public String hash;

	@SerializedName("genPrmtrs")
	public HMACGeneralParameters hmacGeneralParameters;

	@SerializedName("hmacData")
	public HMACData hmacData;

	/**
	 * Gson uses this no-args constructor. The two-argument form sets only certificateUrl and hash
	 * and leaves both HMAC fields null until assigned, so toString omits them.
	 */
	public CurrentCertificateInfo() {}

	public CurrentCertificateInfo(String certificateUrl, String hash) {
		this.certificateUrl = certificateUrl;
		this.hash = hash;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CurrentCertificateInfo [");
		if (certificateUrl != null) {
			builder.append("certificateUrl=");
			builder.append(certificateUrl);
			builder.append(", ");
		}
		if (hash != null) {
			builder.append("hash=");
			builder.append(hash);
			builder.append(", ");
		}
		if (hmacGeneralParameters != null) {
			builder.append("hmacGeneralParameters=");
			builder.append(hmacGeneralParameters);
			builder.append(", ");
		}
		if (hmacData != null) {
			builder.append("hmacData=");
			builder.append(hmacData);
		}
		builder.append("]");
		return builder.toString();
	}

}
