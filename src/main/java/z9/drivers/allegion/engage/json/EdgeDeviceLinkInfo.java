/*
 * Gson data holder for the link details carried by EdgeDeviceLinkResponse under "linkInfo": link
 * and device ids, device name, communication status and model type. It holds a subset of the
 * fields of EdgeDeviceLink. toString prints only the fields that are set.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.DeviceModelType;
import z9.drivers.allegion.engage.json.enums.LinkCommStatus;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class EdgeDeviceLinkInfo {
  @SerializedName("linkId")
  public String linkId;

  @SerializedName("deviceId")
  public String deviceId;

  @SerializedName("deviceName")
  public String deviceName;

  @SerializedName("linkCommStatus")
  public LinkCommStatus linkCommStatus;

  @SerializedName("modelType")
  public DeviceModelType modelType;

  @Override
  public String toString() {
    // Fields print in declaration order. The comma sits after each field except modelType.
    StringBuilder builder = new StringBuilder();
    builder.append("EdgeDeviceLinkInfo [");
    if (linkId != null) {
      builder.append("linkId=");
      builder.append(linkId);
      builder.append(", ");
    }
    if (deviceId != null) {
      builder.append("deviceId=");
      builder.append(deviceId);
      builder.append(", ");
    }
    if (deviceName != null) {
      builder.append("deviceName=");
      builder.append(deviceName);
      builder.append(", ");
    }
    if (linkCommStatus != null) {
      builder.append("linkCommStatus=");
      builder.append(linkCommStatus);
      builder.append(", ");
    }
    if (modelType != null) {
        builder.append("modelType=");
        builder.append(modelType);
    }
    builder.append("]");
    return builder.toString();
  }
}
