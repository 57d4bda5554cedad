/*
 * Holds the status entries read from the "edgeDevice" key of a lock status reply. A static parse
 * method builds it from raw JSON and accepts that key as either an array or a single object. Each
 * entry is converted by the caller's Gson.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class EdgeDeviceLockStatusResult {
  @SerializedName("edgeDevice")
  public List<EdgeDeviceStatus> edgeDevice = new ArrayList<EdgeDeviceStatus>();

  // "edgeDevice" may arrive either as an array or as a single object
  public static EdgeDeviceLockStatusResult parse(Gson gson, String json)
  {
    // Built first, so every early return hands back an empty list instead of null.
    EdgeDeviceLockStatusResult result = new EdgeDeviceLockStatusResult();

    // Malformed JSON makes JsonParser throw, and that exception is not caught here. A root that is
    // not an object, such as an array or JSON null, returns the empty result.
    JsonElement rootElement = JsonParser.parseString(json);
    if (rootElement == null || !rootElement.isJsonObject())
        return result;

    JsonObject rootObject = rootElement.getAsJsonObject();
    JsonElement edgeDeviceElement = rootObject.get("edgeDevice");
    // A missing key or an explicit null returns the empty result.
    if (edgeDeviceElement == null || edgeDeviceElement.isJsonNull())
        return result;
    
    if (edgeDeviceElement.isJsonArray()) {
        JsonArray edgeDeviceArray = edgeDeviceElement.getAsJsonArray();
        // Elements are converted in array order, so the list keeps the JSON order.
        for (JsonElement statusElement : edgeDeviceArray)
        {
            EdgeDeviceStatus status = gson.fromJson(statusElement, EdgeDeviceStatus.class);
            result.edgeDevice.add(status);
        }
    }
    else if (edgeDeviceElement.isJsonObject())
    {
        // A single object becomes a one-element list. For example, {"edgeDevice": {...}} gives one
        // entry, and a bare string or number under the key matches neither branch, so the result
        // stays empty.
        EdgeDeviceStatus status = gson.fromJson(edgeDeviceElement, EdgeDeviceStatus.class);
        result.edgeDevice.add(status);
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("LockStatusResult [");
    if (edgeDevice != null) {
      builder.append("edgeDevice=");
      builder.append(edgeDevice);
    }
    builder.append("]");
    return builder.toString();
  }
}
