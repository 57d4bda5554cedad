package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

/** TODO split into enabled, disabled, and HWI sub-mode */
@Obfuscate
public enum WifiAlertEnable
{
	/**
	 * Single-letter codes are matched exactly. Any other letter, including lowercase, deserializes
	 * to null.
	 */
	@SerializedName("T")
	ENABLED,
	@SerializedName("F")
	DISABLED,
	@SerializedName("S")
	LIMIT_IMMEDIATE_ALERT
}
