/*
 * Has no fields, so Gson reads this JSON object but keeps nothing.
 */
package z9.drivers.allegion.engage.json;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class KeyValuePair {
	@Override
	public String toString() {
		return "KeyValuePair []";
	}
}
