package z9.drivers.allegion.engage.om;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Lock function, as {@link z9.drivers.allegion.engage.json.enums.ConfigType}.
 * Stored by name with the door's {@link AllegionEngageDoorDevModConfig}.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public enum AllegionEngageConfigType
{
	STOREROOM,
	CLASSROOM,
	OFFICE,
	DORM,
	APARTMENT,
	PRIVACY;
}
