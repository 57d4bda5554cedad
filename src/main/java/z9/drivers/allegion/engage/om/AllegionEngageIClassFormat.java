package z9.drivers.allegion.engage.om;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * iCLASS format, as {@link z9.drivers.allegion.engage.json.enums.IClassFormat}.
 * Stored by name with the door's {@link AllegionEngageDoorDevModConfig}.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public enum AllegionEngageIClassFormat
{
	DISABLED,
	_64_BIT_CSN;
}
