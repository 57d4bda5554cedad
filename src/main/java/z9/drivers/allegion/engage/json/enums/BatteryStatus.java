/*
 * Battery status values Gson serializes under camel-case strings such as "notInstalled";
 * unrecognized input reads as null.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum BatteryStatus
{
	@SerializedName("normal")
	NORMAL,

	@SerializedName("low")
	LOW,

	@SerializedName("critical")
	CRITICAL,

	@SerializedName("notInstalled")
	NOT_INSTALLED,;
}
