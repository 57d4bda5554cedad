package z9.drivers.allegion.engage.om;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Reader sensitivity, as {@link z9.drivers.allegion.engage.json.enums.ReaderSensitivity} (MAXIMUM is its MAX).
 * Stored by name with the door's {@link AllegionEngageDoorDevModConfig}.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public enum AllegionEngageReaderSensitivity
{
	NORMAL,
	HIGH,
	MAXIMUM;
}
