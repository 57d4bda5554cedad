/*
 * Carries two battery readings, main and li, as Strings, so no numeric parsing or unit handling
 * happens in this class.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class BatteryVoltages {

	@SerializedName("main")
	public String main;

	@SerializedName("li")
	public String li;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The printed prefix is BattV, not the class name, so log searches must use that text.
		builder.append("BattV [");
		if (main != null) {
			builder.append("main=");
			builder.append(main);
			builder.append(", ");
		}
		if (li != null) {
			builder.append("li=");
			builder.append(li);
		}
		builder.append("]");
		return builder.toString();
	}

}
