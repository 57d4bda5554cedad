package z9.drivers.allegion.engage.om;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * State of the lock when it loses its gateway, as {@link z9.drivers.allegion.engage.json.enums.CommFailSafeMode}.
 * Stored by name with the door's {@link AllegionEngageDoorDevModConfig}.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public enum AllegionEngageCommFailSafeMode
{
	AS_IS,
	SECURE,
	SAFE;
}
