/*
 * One device of a SAM site, as returned by the devices call of AllegionEngageSamJsonApi. It maps
 * SAM's PascalCase keys onto Java fields and keeps the references, serials and creation date as
 * raw strings.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.DeviceModel;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class SamApiEngageDevice {
	@SerializedName("DeviceReference")
	public String deviceReference;

	@SerializedName("FriendlyName")
	public String friendlyName;

	/**
	 * Parsed into the same DeviceModel enum that firmware takes, so a device's type can be passed
	 * straight to the firmware lookup.
	 */
	@SerializedName("DeviceType")
	public DeviceModel deviceType;

	@SerializedName("SerialNumber")
	public String serialNumber;

	/** 32 hex digits: 16 zeros, then {@link #serialNumber} */
	@SerializedName("LongSerialNumber")
	public String longSerialNumber;

	/** .NET ticks (100 ns since 0001-01-01) */
	@SerializedName("DateCreated")
	public String dateCreated;

	/**
	 * Gson can build the object with this no-argument constructor and then set the fields from the
	 * JSON.
	 */
	public SamApiEngageDevice() {
	}

	/**
	 * Copies each argument as given, with no checks or conversion.
	 */
	public SamApiEngageDevice(final String deviceReference, final String friendlyName, final DeviceModel deviceType,
			final String serialNumber, final String longSerialNumber, final String dateCreated) {
		this.deviceReference = deviceReference;
		this.friendlyName = friendlyName;
		this.deviceType = deviceType;
		this.serialNumber = serialNumber;
		this.longSerialNumber = longSerialNumber;
		this.dateCreated = dateCreated;
	}

	/**
	 * Null fields are skipped, so a partly filled device prints only the values it has.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SamApiEngageDevice [");
		if (deviceReference != null) {
			builder.append("deviceReference=");
			builder.append(deviceReference);
			builder.append(", ");
		}
		if (friendlyName != null) {
			builder.append("friendlyName=");
			builder.append(friendlyName);
			builder.append(", ");
		}
		if (deviceType != null) {
			builder.append("deviceType=");
			builder.append(deviceType);
			builder.append(", ");
		}
		if (serialNumber != null) {
			builder.append("serialNumber=");
			builder.append(serialNumber);
			builder.append(", ");
		}
		if (longSerialNumber != null) {
			builder.append("longSerialNumber=");
			builder.append(longSerialNumber);
			builder.append(", ");
		}
		if (dateCreated != null) {
			builder.append("dateCreated=");
			builder.append(dateCreated);
		}
		builder.append("]");
		return builder.toString();
	}

}
