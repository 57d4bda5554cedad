/*
 * Device model types mapped by Gson to JSON strings, some containing spaces ("enrollment reader",
 * "3rd party") that no constant name can reproduce, so the annotations alone define the wire
 * values.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum DeviceModelType
{
	@SerializedName("nde")
	NDE,

	@SerializedName("control")
	CONTROL,

	@SerializedName("le")
	LE,

	@SerializedName("leb")
	LEB,

	@SerializedName("cte")
	CTE,

	@SerializedName("rmru")
	RMRU,

	@SerializedName("ndeb")
	NDEB,

	@SerializedName("controlb")
	CONTROL_B,

	@SerializedName("controlbm")
	CONTROL_BM,

	@SerializedName("enrollment reader")
	ENROLLMENT_READER,

	@SerializedName("ade")
	ADE,

	@SerializedName("gateway")
	GATEWAY,

	@SerializedName("3rd party")
	THIRD_PARTY;
}
