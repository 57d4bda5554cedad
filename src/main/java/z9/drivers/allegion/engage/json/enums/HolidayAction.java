/*
 * Holiday actions Gson maps to "pass", "sec" and "rstrctSec"; unmatched strings deserialize to
 * null.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum HolidayAction
{
	@SerializedName("pass")
	PASS,

	@SerializedName("sec")
	SECURED,

	@SerializedName("rstrctSec")
	RESTRICTED_SECURED,;
}
