/*
 * Maps keyboard output settings to the short strings Gson reads and writes in Engage JSON; an
 * unrecognized string deserializes to null rather than failing.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum KeyboardOutputFormat
{
	/**
	 * Disabled is spelled "disbld" on the wire.
	 */
	@SerializedName("disbld")
	DISABLED,

	@SerializedName("format1")
	FORMAT_1,
	@SerializedName("format2")
	FORMAT_2,
	@SerializedName("format3")
	FORMAT_3,
	@SerializedName("format4")
	FORMAT_4,
	@SerializedName("format5")
	FORMAT_5,
	@SerializedName("format6")
	FORMAT_6,
	@SerializedName("format7")
	FORMAT_7,
	@SerializedName("format8")
	FORMAT_8,
	@SerializedName("format9")
	FORMAT_9,
	@SerializedName("format10")
	FORMAT_10,
	@SerializedName("format11")
	FORMAT_11,
	@SerializedName("format12")
	FORMAT_12
}
