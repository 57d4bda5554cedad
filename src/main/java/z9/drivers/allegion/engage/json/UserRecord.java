/*
 * Represents one user entry as exchanged in JSON: an id, an ADA flag, a credential function,
 * schedule numbers, an activation and expiration time, and a primary and a secondary credential,
 * each paired with a CredentialType. Gson maps the short keys through @SerializedName. The adaEn
 * flag uses ZeroOneBooleanSerializer rather than the TFBooleanSerializer that ReaderParameters and
 * SensorStatus use. toString prints the non-null fields.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import z9.drivers.allegion.engage.json.enums.CredentialFunction;
import z9.drivers.allegion.engage.json.enums.CredentialType;
import z9.drivers.allegion.engage.json.serializers.ZeroOneBooleanSerializer;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class UserRecord {
	@SerializedName("usrID")
	public Integer userID;

	/**
	 * This flag's wire form is handled by ZeroOneBooleanSerializer, so it cannot share the
	 * TFBooleanSerializer conversion used for flags elsewhere in this package.
	 */
	@SerializedName("adaEn")
	@JsonAdapter(ZeroOneBooleanSerializer.class)
	public Boolean adaEnable;

	@SerializedName("fnctn")
	public CredentialFunction function;

	/**
	 * A JSON array of integers; a missing key leaves null, which is different from an empty list.
	 * toString prints it through the list's own toString, e.g. "credentialSchedules=[1, 4]".
	 */
	@SerializedName("crSch")
	public List<Integer> credentialSchedules;

	/**
	 * Both ends of the validity window use EngageDateTime; nothing in this class checks that
	 * activation comes before expiration.
	 */
	@SerializedName("actDtTm")
	public EngageDateTime activationDateTime;

	@SerializedName("expDtTm")
	public EngageDateTime expirationDateTime;

	/**
	 * Stored as a String; read it together with primaryCredentialType, which is held in a separate
	 * field and key.
	 */
	@SerializedName("primeCr")
	public String primaryCredential;

	@SerializedName("prCrTyp")
	public CredentialType primaryCredentialType;

	/**
	 * Mirrors the primary pair; both secondary fields may be null independently of the primary
	 * ones.
	 */
	@SerializedName("scndCr")
	public String secondaryCredential;

	@SerializedName("scndCrTyp")
	public CredentialType secondaryCredentialType;

	/**
	 * Appends "name=value" for each non-null field in declaration order; e.g. with only userID=7
	 * and secondaryCredentialType set, the result reads "UserRecord [userID=7,
	 * secondaryCredentialType=...]", with the last part being that constant's text.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("UserRecord [");
		if (userID != null) {
			builder.append("userID=");
			builder.append(userID);
			builder.append(", ");
		}
		if (adaEnable != null) {
			builder.append("adaEnable=");
			builder.append(adaEnable);
			builder.append(", ");
		}
		if (function != null) {
			builder.append("function=");
			builder.append(function);
			builder.append(", ");
		}
		if (credentialSchedules != null) {
			builder.append("credentialSchedules=");
			builder.append(credentialSchedules);
			builder.append(", ");
		}
		if (activationDateTime != null) {
			builder.append("activationDateTime=");
			builder.append(activationDateTime);
			builder.append(", ");
		}
		if (expirationDateTime != null) {
			builder.append("expirationDateTime=");
			builder.append(expirationDateTime);
			builder.append(", ");
		}
		if (primaryCredential != null) {
			builder.append("primaryCredential=");
			builder.append(primaryCredential);
			builder.append(", ");
		}
		if (primaryCredentialType != null) {
			builder.append("primaryCredentialType=");
			builder.append(primaryCredentialType);
			builder.append(", ");
		}
		if (secondaryCredential != null) {
			builder.append("secondaryCredential=");
			builder.append(secondaryCredential);
			builder.append(", ");
		}
		if (secondaryCredentialType != null) {
			builder.append("secondaryCredentialType=");
			builder.append(secondaryCredentialType);
		}
		builder.append("]");
		return builder.toString();
	}

}
