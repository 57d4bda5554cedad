package z9.drivers.allegion.engage.om;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Wi-Fi alert mode, as {@link z9.drivers.allegion.engage.json.enums.WifiAlertEnable}.
 * Stored by name with the door's {@link AllegionEngageDoorDevModConfig}.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public enum AllegionEngageWifiAlertEnable
{
	ENABLED,
	DISABLED,
	LIMIT_IMMEDIATE_ALERT;
}
