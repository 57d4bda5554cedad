/*
 * Gson data holder for a link request body that carries only a device id under "deviceId".
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class EdgeDeviceLinkRequest {
  @SerializedName("deviceId")
  public String deviceId;

  /**
   * No-argument constructor for Gson; deviceId stays null.
   */
  public EdgeDeviceLinkRequest() {}

  public EdgeDeviceLinkRequest(String deviceId) {
    this.deviceId = deviceId;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("EdgeDeviceLinkRequest [");
    if (deviceId != null) {
      builder.append("deviceId=");
      builder.append(deviceId);
    }
    builder.append("]");
    return builder.toString();
  }
}
