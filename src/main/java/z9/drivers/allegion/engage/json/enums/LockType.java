/*
 * Lock function types with abbreviated JSON names, for example STOREROOM read and written as
 * "strm" and CLASSROOM as "clsrm".
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum LockType
{
	@SerializedName("strm")
	STOREROOM,
	@SerializedName("clsrm")
	CLASSROOM,
	@SerializedName("office")
	OFFICE,
	@SerializedName("dorm")
	DORM,
	@SerializedName("apt")
	APT,
	@SerializedName("prvcy")
	PRIVACY
}
