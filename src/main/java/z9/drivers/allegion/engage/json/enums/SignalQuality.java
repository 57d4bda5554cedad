/*
 * Signal quality buckets read from JSON as capitalized words; UNKNOWN covers the "Unknown" string.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum SignalQuality
{
	@SerializedName("Low")
	LOW,
	@SerializedName("Med")
	MED,
	@SerializedName("High")
	HIGH,
	// We shouldn't ever see this..
	@SerializedName("Unknown")
	UNKNOWN
}
