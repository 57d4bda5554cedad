/*
 * Gson data holder for a device profile: a base type enum plus a list of key/value extensions read
 * from the "ext" key. toString prints only the parts that are set.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import z9.drivers.allegion.engage.json.enums.BaseType;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class DeviceProfile {
  @SerializedName("baseType")
  public BaseType baseType;

  /**
   * Null when the JSON has no "ext" key. Entries keep their JSON order.
   */
  @SerializedName("ext")
  public List<KeyValuePair> extensions;

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("DeviceProfile [");
      if (baseType != null) {
        builder.append("baseType=");
        builder.append(baseType);
        builder.append(", ");
      }
      if (extensions != null) {
        builder.append("extensions=");
        builder.append(extensions);
      }
      builder.append("]");
      return builder.toString();
    }
}
