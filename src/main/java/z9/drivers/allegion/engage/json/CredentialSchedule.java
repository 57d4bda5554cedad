/*
 * Holds one Gson-mapped schedule window: days, a start hour and minute, and a length, all
 * optional. toString prints the non-null fields in that order.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import z9.drivers.allegion.engage.json.enums.ScheduleDay;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class CredentialSchedule {

	/**
	 * Unlike in AutoUnlock, days has no default here, so a schedule built in code or read without
	 * a days key holds null, not an empty list.
	 */
	@SerializedName("days")
	public List<ScheduleDay> days;

	@SerializedName("strtHr")
	public Integer startHour;

	@SerializedName("strtMn")
	public Integer startMinute;

	/**
	 * No hour or minute range and no unit or limit on length is enforced in this class; values are
	 * stored and serialized as given.
	 */
	@SerializedName("lngth")
	public Integer length;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CredentialSchedule [");
		if (days != null) {
			builder.append("days=");
			builder.append(days);
			builder.append(", ");
		}
		if (startHour != null) {
			builder.append("startHour=");
			builder.append(startHour);
			builder.append(", ");
		}
		if (startMinute != null) {
			builder.append("startMinute=");
			builder.append(startMinute);
			builder.append(", ");
		}
		if (length != null) {
			builder.append("length=");
			builder.append(length);
		}
		builder.append("]");
		return builder.toString();
	}

}
