/*
 * Gson data holder for the list of per-device audit sets under "edgeDevices", with a check for
 * whether any audit is present at all.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class EdgeDeviceAuditsResult {
  @SerializedName("edgeDevices")
  public List<EdgeDeviceAudits> edgeDevices = new ArrayList<EdgeDeviceAudits>();

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("AuditsResult [");
    if (edgeDevices != null) {
      builder.append("edgeDevices=");
      builder.append(edgeDevices);
    }
    builder.append("]");
    return builder.toString();
  }

  /**
   * True when the list is null or empty, or when every entry is null or reports isEmpty. For
   * example, [null, an entry with audits = []] returns true, and one entry with a single audit
   * returns false.
   */
  public boolean isEmpty() {
    if (edgeDevices == null || edgeDevices.isEmpty())
        return true;

    for (EdgeDeviceAudits audits : edgeDevices) {
        if (audits != null && !audits.isEmpty())
            return false;
    }
    return true;
  }
}
