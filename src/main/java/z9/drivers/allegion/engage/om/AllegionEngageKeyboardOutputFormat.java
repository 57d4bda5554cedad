package z9.drivers.allegion.engage.om;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Keyboard output format, as {@link z9.drivers.allegion.engage.json.enums.KeyboardOutputFormat}.
 * Stored by name with the door's {@link AllegionEngageDoorDevModConfig}.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public enum AllegionEngageKeyboardOutputFormat
{
	DISABLED,
	FORMAT_1,
	FORMAT_2,
	FORMAT_3,
	FORMAT_4,
	FORMAT_5,
	FORMAT_6,
	FORMAT_7,
	FORMAT_8,
	FORMAT_9,
	FORMAT_10,
	FORMAT_11,
	FORMAT_12;
}
