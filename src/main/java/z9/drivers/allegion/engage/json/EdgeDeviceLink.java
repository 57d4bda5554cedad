/*
 * Gson data holder for one edge device link as it appears in a link list: identifiers, name, model
 * type, MAC address and type, communication status, battery voltages and signal quality.
 * EdgeDeviceLinkListResult holds a list of these. toString lists only the non-null fields.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.DeviceModelType;
import z9.drivers.allegion.engage.json.enums.LinkCommStatus;
import z9.drivers.allegion.engage.json.enums.MacType;
import z9.drivers.allegion.engage.json.enums.SignalQuality;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class EdgeDeviceLink {
  /**
   * linkId and deviceId are separate strings. The audit and parameter holders in this package use
   * linkId as their key, and the link request carries deviceId.
   */
  @SerializedName("linkId")
  public String linkId;

  @SerializedName("deviceName")
  public String deviceName;

  @SerializedName("modelType")
  public DeviceModelType modelType;

  @SerializedName("deviceId")
  public String deviceId;

  /**
   * The address is kept as the raw string, with no format check; its kind is given separately by
   * macType.
   */
  @SerializedName("macAddr")
  public String macAddr;

  @SerializedName("macType")
  public MacType macType;

  @SerializedName("linkCommStatus")
  public LinkCommStatus linkCommStatus;

  /**
   * Read from the short key "battV" into a nested BatteryVoltages object.
   */
  @SerializedName("battV")
  public BatteryVoltages batteryVoltages;

  @SerializedName("signalQuality")
  public SignalQuality signalQuality;

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      // The output starts with "Element [" rather than the class name, so searching logs for
      // EdgeDeviceLink will not find these entries.
      builder.append("Element [");
      if (linkId != null) {
        builder.append("linkId=");
        builder.append(linkId);
        builder.append(", ");
      }
      if (deviceName != null) {
        builder.append("deviceName=");
        builder.append(deviceName);
        builder.append(", ");
      }
      if (modelType != null) {
        builder.append("modelType=");
        builder.append(modelType);
        builder.append(", ");
      }
      if (deviceId != null) {
        builder.append("deviceId=");
        builder.append(deviceId);
        builder.append(", ");
      }
      if (macAddr != null) {
        builder.append("macAddr=");
        builder.append(macAddr);
        builder.append(", ");
      }
      if (macType != null) {
        builder.append("macType=");
        builder.append(macType);
        builder.append(", ");
      }
      if (linkCommStatus != null) {
        builder.append("linkCommStatus=");
        builder.append(linkCommStatus);
        builder.append(", ");
      }
      if (batteryVoltages != null) {
        builder.append("batteryVoltages=");
        builder.append(batteryVoltages);
        builder.append(", ");
      }
      // As the last field, signalQuality is appended without a trailing comma.
      if (signalQuality != null) {
        builder.append("signalQuality=");
        builder.append(signalQuality);
      }
      builder.append("]");
      return builder.toString();
    }
}
