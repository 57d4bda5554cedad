package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.CredentialType;
import z9.obfuscation.Obfuscate;

/**
 * JSON object identifying a user record to delete by its primary credential and the type of that credential.
 */
@Obfuscate
public class UserRecord_Delete {
	/**
	 * Uses the same "primeCr" and "prCrTyp" keys as UserRecord, so the two classes must change
	 * together.
	 */
	@SerializedName("primeCr")
	public String primaryCredential;

	@SerializedName("prCrTyp")
	public CredentialType primaryCredentialType;
}
