package z9.drivers.allegion.engage.json.enums;

import z9.drivers.allegion.engage.json.serializers.EnumWithIntValue;
import z9.obfuscation.Obfuscate;

/**
 * Status of a database update, represented by an int value.
 */
@Obfuscate
public enum DatabaseUpdateStatus implements EnumWithIntValue
{
	/** Database update not-started for this controller device. */
	NOT_STARTED(0x0),
	/** Successfully downloaded the database to the controller device. */
	DOWNLOAD_COMPLETED(0x1),
	/** Database update completed successfully on the controller */
	UPDATE_COMPLETED(0x2),;

	/**
	 * Int form of the status, exposed through EnumWithIntValue. Values run from 0 to 2.
	 */
	private int intValue;

	private DatabaseUpdateStatus(int intValue)
	{
		this.intValue = intValue;
	}

	@Override
	public int getIntValue()
	{
		return this.intValue;
	}

	/** Returns the status with the given int value, or null if there is none */
	public static DatabaseUpdateStatus forIntValue(int intValue)
	{
		// Linear scan over the three constants.
		for (DatabaseUpdateStatus value : DatabaseUpdateStatus.values()) {
			if (value.getIntValue() == intValue) {
				return value;
			}
		}
		// Unknown values give null, for example forIntValue(3), so callers must check the result.
		return null;
	}
}
