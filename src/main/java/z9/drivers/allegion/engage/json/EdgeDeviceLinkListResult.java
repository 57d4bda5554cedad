/*
 * Gson holder for the "linkList" array of EdgeDeviceLink entries.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class EdgeDeviceLinkListResult {
  /**
   * Starts empty, so a default-built result or one whose JSON has no "linkList" key yields []
   * instead of null.
   */
  @SerializedName("linkList")
  public List<EdgeDeviceLink> linkList = new ArrayList<EdgeDeviceLink>();

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("LinkListResult [");
    if (linkList != null) {
      builder.append("linkList=");
      builder.append(linkList);
    }
    builder.append("]");
    return builder.toString();
  }
}
