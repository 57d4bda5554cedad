package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import edu.umd.cs.findbugs.annotations.NonNull;

import z9.obfuscation.Obfuscate;
import z9.util.NullSafe;

/**
 * Every constant except SCAN_LIST and LINKED_DEVICE has a SerializedName equal to its lower-cased
 * name.
 */
@Obfuscate
public enum DeviceModel
{
	@SerializedName("gwe")
	GWE,

	@SerializedName("nde")
	NDE,

	@SerializedName("ndeb")
	NDEB,

	@SerializedName("be467")
	BE467,

	@SerializedName("be467b")
	BE467B,

	@SerializedName("be467bm")
	BE467BM,

	@SerializedName("fe410")
	FE410,

	@SerializedName("fe410b")
	FE410B,

	@SerializedName("lems")
	LEMS,

	@SerializedName("lemb")
	LEMB,

	@SerializedName("lemd")
	LEMD,

	@SerializedName("lebms")
	LEBMS,

	@SerializedName("lebmb")
	LEBMB,

	@SerializedName("lebmd")
	LEBMD,

	@SerializedName("rm")
	RM,

	@SerializedName("ru")
	RU,

	@SerializedName("cte")
	CTE,

	@SerializedName("rc")
	RC,

	@SerializedName("ScanList")
	SCAN_LIST,

	@SerializedName("LinkedDevice")
	LINKED_DEVICE,

	@SerializedName("ste")
	STE,

	@SerializedName("gwe2")
	GWE2,

	@SerializedName("fe410bm")
	FE410BM,

	@SerializedName("rc11")
	RC11,

	@SerializedName("rc15")
	RC15,

	@SerializedName("rck15")
	RCK15,

	@SerializedName("rmru")
	RMRU,;	

	/** Returns the {@code SerializedName}, the lower-case version of {@link #toString()}, except SCAN_LIST returns "ScanList", and LINKED_DEVICE returns "LinkedDevice" */
	@NonNull
	public String getSerializedName()
	{
		// These two wire names are mixed case. Lower-casing would give "scanlist" and miss the
		// SerializedName.
		if (this == SCAN_LIST) {
			return "ScanList";
		}
		if (this == LINKED_DEVICE) {
			return "LinkedDevice";
		}
		// This is correct only while every other constant's SerializedName is its lower-cased
		// name. A new constant that breaks the rule needs its own branch.
		return this.toString().toLowerCase();
	}
	
	/** Returns the proper name of the deviceModel, except SCAN_LIST returns "ScanList", LINKED_DEVICE returns "LinkedDevice", and RMRU returns "rmru" */
	@NonNull
	public String getFirmwareDeviceModelName()
	{
		// RMRU is the one model with a lower-case firmware name. The rest return the upper-case
		// constant name, for example FE410B gives "FE410B".
		if (this == SCAN_LIST)
		{
			return "ScanList";
		}
		else if (this == LINKED_DEVICE)
		{
			return "LinkedDevice";
		}
		else if (this == RMRU)
		{
			return "rmru";
		}
		return this.toString();
	}

	/**
	 * @return the {@link DeviceModel} for the String <tt>serializedName</tt>
	 * @throws IllegalArgumentException if <tt>serializedName</tt> is not a recognized {@link #getSerializedName()} value
	 */
	@NonNull
	public static DeviceModel forSerializedName(String serializedName, boolean ignoreCase)
	{
		for (DeviceModel deviceModel : DeviceModel.values())
		{
			String modelSerializedName = deviceModel.getSerializedName();
			// With ignoreCase, "scanlist" matches SCAN_LIST; without it, only "ScanList" does.
			if ((ignoreCase) ? NullSafe.equalsIgnoreCase(modelSerializedName, serializedName) : NullSafe.equals(modelSerializedName, serializedName))
			{
				return deviceModel;
			}
		}
		// Throws rather than returning null, unlike DatabaseUpdateStatus.forIntValue.
		throw new IllegalArgumentException("Unknown/invalid DeviceModel: " + serializedName);
	}

	/**
	 * Case-sensitive equivalent to {@link #forSerializedName(String, boolean)} with <tt>ignoreCase</tt> false.
	 * @return the {@link DeviceModel} for the String <tt>serializedName</tt>
	 * @throws IllegalArgumentException if <tt>serializedName</tt> is not a recognized {@link #getSerializedName()} value
	 */
	@NonNull
	public static DeviceModel forSerializedName(String serializedName)
	{
		return forSerializedName(serializedName, false);
	}
}
