/*
 * Groups a database payload: user records plus lists of credential schedules, holidays and
 * auto-unlock entries, each mapped by Gson from its short key. toString embeds each part's own
 * toString, so lists print as [item, item].
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class Db {

	@SerializedName("usrRcrd")
	public UserRecords userRecords;

	/**
	 * Like userRecords, all three lists start null because there is no constructor default, so
	 * callers must create a list before adding to it.
	 */
	@SerializedName("schedules")
	public List<CredentialSchedule> schedules;

	@SerializedName("holidays")
	public List<Holiday> holidays;

	@SerializedName("autoUnlock")
	public List<AutoUnlock> autoUnlock;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Db [");
		if (userRecords != null) {
			builder.append("userRecords=");
			builder.append(userRecords);
			builder.append(", ");
		}
		if (schedules != null) {
			builder.append("schedules=");
			builder.append(schedules);
			builder.append(", ");
		}
		if (holidays != null) {
			builder.append("holidays=");
			builder.append(holidays);
			builder.append(", ");
		}
		if (autoUnlock != null) {
			builder.append("autoUnlock=");
			builder.append(autoUnlock);
		}
		builder.append("]");
		return builder.toString();
	}

}
