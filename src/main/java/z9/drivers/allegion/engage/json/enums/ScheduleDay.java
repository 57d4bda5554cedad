/*
 * Weekdays for schedules as two-letter JSON names; the list starts at Sunday, so SU has ordinal 0
 * and SA ordinal 6.
 */
package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum ScheduleDay
{
	@SerializedName("Su")
	SU,
	@SerializedName("Mo")
	MO,
	@SerializedName("Tu")
	TU,
	@SerializedName("We")
	WE,
	@SerializedName("Th")
	TH,
	@SerializedName("Fr")
	FR,
	@SerializedName("Sa")
	SA
}
