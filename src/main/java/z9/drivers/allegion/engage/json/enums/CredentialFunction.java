/*
 * Credential functions that Gson converts to and from short camel-case JSON strings;
 * deserialization matches the annotated string exactly, so "Norm" or "normal" read as null, not
 * NORMAL.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum CredentialFunction
{
	@SerializedName("norm")
	NORMAL,

	@SerializedName("freeze")
	FREEZE,

	@SerializedName("toggle")
	TOGGLE,

	@SerializedName("passThru")
	PASSTHRU,

	@SerializedName("lockDown")
	LOCKDOWN,

	@SerializedName("oneTm")
	ONE_TIME,

	@SerializedName("dogd")
	DOGGED,

	@SerializedName("suprv")
	SUPERVISED,

	@SerializedName("delAlrm")
	DEL_ALRM,

	@SerializedName("ctAux")
	CT_AUX,

	@SerializedName("ctMnAux")
	CT_MAIN_AUX,

	@SerializedName("ctMnAuxToggle")
	CT_MAIN_AUX_TOGGLE,

	@SerializedName("ctMnAuxPassThru")
	CT_MAIN_AUX_PASSTHRU,

	@SerializedName("ctAuxToggle")
	CT_AUX_TOGGLE,

	@SerializedName("updtFrmSvr")
	UPDATE_FROM_SERVER,

	/**
	 * Differs from UPDATE_FROM_SERVER only by its "Nrm" suffix; Gson matches whole strings, so the
	 * two never collide.
	 */
	@SerializedName("updtFrmSvrNrm")
	UPDATE_FROM_SERVER_PLUS_NORMAL,

	@SerializedName("blocked")
	BLOCKED,

	@SerializedName("runDiag")
	RUN_DIAGNOSTICS,

	@SerializedName("calDPS")
	CALIBRATE_DPS,;
}
