/*
 * Module types sent as JSON numbers rather than strings, 14 through 18, via EnumWithIntValue.
 */
package z9.drivers.allegion.engage.json.enums;

import z9.drivers.allegion.engage.json.serializers.EnumWithIntValue;
import z9.obfuscation.Obfuscate;

@Obfuscate
public enum RsiApmType
	implements EnumWithIntValue
{
	NDE( 14),
	ADE( 15),
	BE467_FE410( 16),
	LE( 17),
	RMRU( 18);

	private RsiApmType(int intValue)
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
	 * Linear scan of the constants; returns null for a code not listed, for example 19.
	 */
	public static RsiApmType forIntValue(int intValue)
	{
		for (RsiApmType e : values())
		{
			if (e.getIntValue() == intValue)
				return e;
		}

		return null;
	}
}
