/*
 * Gson holder that wraps one DownloadStatus under the "downloadStatus" key.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class EdgeDeviceDbDownloadStatus {
  @SerializedName("downloadStatus")
  public DownloadStatus downloadStatus;

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("EdgeDeviceDbDownloadStatus [");
      // Prints an empty bracket pair when no status was received.
      if (downloadStatus != null) {
        builder.append("downloadStatus=");
        builder.append(downloadStatus);
      }
      builder.append("]");
      return builder.toString();
    }
}
