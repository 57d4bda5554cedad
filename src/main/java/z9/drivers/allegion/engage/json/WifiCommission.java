/*
 * Gson-mapped Wi-Fi commissioning payload combining a save-configurations flag with access point
 * and host configuration objects, written under the short keys "saveCnfgs", "apCnfg" and
 * "hstCnfg".
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.serializers.TFBooleanSerializer;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class WifiCommission
{
	/** Save the configurations. */
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("saveCnfgs")
	public Boolean saveConfigs;
	
	/**
	 * The JSON key comes from the annotation, not the field name, so renaming the field leaves the
	 * wire format unchanged but editing the string breaks it.
	 */
	@SerializedName("apCnfg")
	public ApConfig apConfig;
	
	@SerializedName("hstCnfg")
	public HostConfig hostConfig;

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("WifiCommission [");
		if (saveConfigs != null) {
			builder.append("saveConfigs=");
			builder.append(saveConfigs);
			builder.append(", ");
		}
		if (apConfig != null) {
			builder.append("apConfig=");
			builder.append(apConfig);
			builder.append(", ");
		}
		if (hostConfig != null) {
			builder.append("hostConfig=");
			builder.append(hostConfig);
		}
		builder.append("]");
		return builder.toString();
	}
}
