package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.HolidayAction;
import z9.obfuscation.Obfuscate;

/**
 * A holiday: from its start to its end the lock takes the holiday's action instead of its auto-unlock schedule.
 */
@Obfuscate
public class Holiday {
	/** YYYYMMDDHHMMSS */
	@SerializedName("strtDtTm")
	public EngageDateTime startDateTime;
	
	/** YYYYMMDDHHMMSS */
	@SerializedName("endDtTm")
	public EngageDateTime endDateTime;
	
	@SerializedName("action")
	public HolidayAction action;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Holiday [");
		if (startDateTime != null) {
			builder.append("startDateTime=");
			builder.append(startDateTime);
			builder.append(", ");
		}
		if (endDateTime != null) {
			builder.append("endDateTime=");
			builder.append(endDateTime);
			builder.append(", ");
		}
		if (action != null) {
			builder.append("action=");
			builder.append(action);
		}
		builder.append("]");
		return builder.toString();
	}
}
