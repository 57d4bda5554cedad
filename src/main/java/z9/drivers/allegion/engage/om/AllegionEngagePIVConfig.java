package z9.drivers.allegion.engage.om;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * PIV credential format, as {@link z9.drivers.allegion.engage.json.enums.PIVConfig}.
 * Stored by name with the door's {@link AllegionEngageDoorDevModConfig}.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public enum AllegionEngagePIVConfig
{
	DISABLED,
	_75_BIT_PIV,
	_58_BIT_TWIC_CAC,
	_14443_PIV_200_BIT,
	_64_BIT_BCD_TWIC,
	_83_BIT_TWIC_CAC,
	_66_BIT_TWIC_CAC,
	_64_BIT_TWIC,
	_91_BIT_TWIC_CAC,
	_40_BIT_BCD,
	_40_BIT_REVERSE_BCD,
	_64_BIT_BCD,
	_64_BIT_REVERSE_BCD,
	_128_BIT_BCD,
	_128_BIT_REVERSE_BCD,
	_58_BIT_AMAG;
}
