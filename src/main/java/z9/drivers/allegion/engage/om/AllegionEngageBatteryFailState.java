package z9.drivers.allegion.engage.om;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * State of the lock when its battery fails, as {@link z9.drivers.allegion.engage.json.enums.BatteryFailState}.
 * Stored by name with the door's {@link AllegionEngageDoorDevModConfig}.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public enum AllegionEngageBatteryFailState
{
	AS_IS,
	SAFE,
	SECURE;
}
