/*
 * Reader model types exchanged as integer codes through EnumWithIntValue instead of names; 255
 * maps to NO_MODEL_INFO.
 */
package z9.drivers.allegion.engage.json.enums;

import z9.drivers.allegion.engage.json.serializers.EnumWithIntValue;
import z9.obfuscation.Obfuscate;

@Obfuscate
public enum RsiRdrType
	implements EnumWithIntValue
{
	NDE_MT2_NO_KPD(67),
	CONTROL_SM2_NO_KPD(68),
	LE_MT2_NO_KPD(69),
	NO_MODEL_INFO(255);

	private RsiRdrType(int intValue)
	{
		this.intValue = intValue;
	}

	@Override
	public int getIntValue()
	{
		return intValue;
	}

	private int intValue;

	/**
	 * Scans the constants in order and returns the one whose code equals intValue, or null, for
	 * example for 70.
	 */
	public static RsiRdrType forIntValue(int intValue)
	{
		for (RsiRdrType e : values())
		{
			if (e.getIntValue() == intValue)
				return e;
		}

		return null;
	}
}
