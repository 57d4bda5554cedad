/*
 * Gson data holder that pairs a link id with its EdgeDeviceParametersConfig under the "config"
 * key. toString prints only the parts that are set.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class EdgeDeviceParameters {
  @SerializedName("linkId")
  public String linkId;

  /**
   * Null when the JSON has no "config" key, and toString then prints only the linkId.
   */
  @SerializedName("config")
  public EdgeDeviceParametersConfig config;

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("EdgeDeviceParameters [");
    if (linkId != null) {
      builder.append("linkId=");
      builder.append(linkId);
      builder.append(", ");
    }
    if (config != null) {
      builder.append("config=");
      builder.append(config);
    }
    builder.append("]");
    return builder.toString();
  }
}
