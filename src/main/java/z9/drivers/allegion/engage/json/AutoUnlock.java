/*
 * Holds one Gson-mapped auto-unlock entry: what to do, from what time and on which days. toString
 * prints the non-null fields in declaration order.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import z9.drivers.allegion.engage.json.enums.AutoUnlockAction;
import z9.drivers.allegion.engage.json.enums.ScheduleDay;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class AutoUnlock {

	@SerializedName("action")
	public AutoUnlockAction action;

	@SerializedName("strtHr")
	public Integer startHour;

	@SerializedName("strtMn")
	public Integer startMinute;

	@SerializedName("days")
	public List<ScheduleDay> days;

	/**
	 * Starting days as an empty list lets code add days without a null check. Gson calls this
	 * no-args constructor, so a JSON object without a days key also gives an empty list, not null.
	 */
	public AutoUnlock() {
		this.days = new ArrayList<ScheduleDay>();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AutoUnlock [");
		if (action != null) {
			builder.append("action=");
			builder.append(action);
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
		if (days != null) {
			builder.append("days=");
			builder.append(days);
		}
		builder.append("]");
		return builder.toString();
	}

}
