/*
 * Gson holder whose only content is the EdgeDeviceLinkInfo under the "linkInfo" key.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class EdgeDeviceLinkResponse {
  @SerializedName("linkInfo")
  public EdgeDeviceLinkInfo linkInfo;

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("EdgeDeviceLinkResponse [");
    if (linkInfo != null) {
      builder.append("linkInfo=");
      builder.append(linkInfo);
    }
    builder.append("]");
    return builder.toString();
  }
}
