/*
 * Firmware update models mapped by Gson to lowercase strings; CONTROLB and CONTROLBM lack the
 * underscores DeviceModelType uses, yet produce the same "controlb" and "controlbm" JSON.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum FirmwareUpdateMdl
{
	@SerializedName("nde")
	NDE,
	
	@SerializedName("ndeb")
	NDEB,

	@SerializedName("le")
	LE,
	
	@SerializedName("leb")
	LEB,

	@SerializedName("control")
	CONTROL,

	@SerializedName("controlb")
	CONTROLB,
	
	@SerializedName("controlbm")
	CONTROLBM,
	
	@SerializedName("cte")
	CTE,
	
	@SerializedName("rmru")
	RMRU;
}
