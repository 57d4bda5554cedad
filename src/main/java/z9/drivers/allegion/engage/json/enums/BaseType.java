/*
 * Base types Gson reads and writes as lowercase JSON strings; an unmatched string reads as null
 * rather than throwing.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum BaseType
{
	@SerializedName("rmru")
	RMRU,

	@SerializedName("nde")
	NDE,

	@SerializedName("le")
	LE,

	@SerializedName("mt20w")
	MT20W,

	@SerializedName("cte")
	CTE,

	@SerializedName("sc")
	SC,

	@SerializedName("gwe")
	GWE,;
}
