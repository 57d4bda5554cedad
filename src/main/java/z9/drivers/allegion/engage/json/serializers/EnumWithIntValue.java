package z9.drivers.allegion.engage.json.serializers;

import z9.obfuscation.Obfuscate;

/** Implemented by enums that are serialized as their integer value by EnumAsIntSerializer. */
@Obfuscate
public interface EnumWithIntValue
{
	/**
	 * Codes must be unique within an enum, because lookups return the first match.
	 */
	int getIntValue();
}
