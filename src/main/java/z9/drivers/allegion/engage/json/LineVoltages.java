/*
 * Maps a JSON object holding a "main" voltage reading and a "power" input enum; the main value is
 * kept as raw text and is never parsed as a number here.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.PowerInput;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class LineVoltages {
	
	@SerializedName("main")
	public String main;
	
	@SerializedName("power")
	public PowerInput power;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LineVoltages [");
		if (main != null) {
			builder.append("main=");
			builder.append(main);
			builder.append(", ");
		}
		if (power != null) {
			builder.append("power=");
			builder.append(power);
		}
		builder.append("]");
		return builder.toString();
	}
	
}
