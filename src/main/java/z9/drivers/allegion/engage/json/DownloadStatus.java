/*
 * Gson data holder for database download progress: a status enum and two percentages, one for
 * downloading and one for processing. toString lists only the non-null values.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.DatabaseDownloadStatus;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class DownloadStatus {
  @SerializedName("status")
  public DatabaseDownloadStatus status;

  /**
   * Kept as Integer so a missing value stays null. No 0 to 100 range check happens here, so any
   * value Gson parses is stored as it is.
   */
  @SerializedName("downloadPercentComplete")
  public Integer downloadPercentComplete;

  /**
   * Tracked apart from the download percentage, so the two can differ, for example 100 for
   * download and 40 for processing.
   */
  @SerializedName("processPercentComplete")
  public Integer processPercentComplete;

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("DownloadStatus [");
      if (status != null) {
        builder.append("status=");
        builder.append(status);
        builder.append(", ");
      }
      if (downloadPercentComplete != null) {
        builder.append("downloadPercentComplete=");
        builder.append(downloadPercentComplete);
        builder.append(", ");
      }
      if (processPercentComplete != null) {
        builder.append("processPercentComplete=");
        builder.append(processPercentComplete);
      }
      builder.append("]");
      return builder.toString();
    }
}
