/*
 * Gson data object describing one firmware release: the device model, version, file name, release
 * date and description, each bound to a capitalised JSON member. The release date is kept as raw
 * text; RELEASE_DATE_FORMAT parses it with a literal T, seconds precision and no zone in the text,
 * reading it as UTC. toString lists only the non-null fields.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import z9.drivers.allegion.engage.json.enums.DeviceModel;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class SamFirmwareInfo {
	/** Format of {@link #releaseDate} */
	public static final DateTimeFormatter RELEASE_DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZoneUTC();

	@SerializedName("DeviceType")
	public DeviceModel deviceType;

	@SerializedName("Version")
	public String version;

	/** Firmware file name */
	@SerializedName("Name")
	public String name;

	/** {@link #RELEASE_DATE_FORMAT} */
	@SerializedName("ReleaseDate")
	public String releaseDate;

	@SerializedName("Description")
	public String description;

	public SamFirmwareInfo() {
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SamFirmwareInfo [");
		// Each non-null field is appended with a trailing ", ". Only description, the last field,
		// has no separator, so when it is null the text ends in ", ]".
		if (deviceType != null) {
			builder.append("deviceType=");
			builder.append(deviceType);
			builder.append(", ");
		}
		if (version != null) {
			builder.append("version=");
			builder.append(version);
			builder.append(", ");
		}
		if (name != null) {
			builder.append("name=");
			builder.append(name);
			builder.append(", ");
		}
		if (releaseDate != null) {
			builder.append("releaseDate=");
			builder.append(releaseDate);
			builder.append(", ");
		}
		// With description set, the text closes cleanly even if other fields before it were
		// skipped.
		if (description != null) {
			builder.append("description=");
			builder.append(description);
		}
		builder.append("]");
		return builder.toString();
	}

}
