/*
 * Gson data holder for the audits of one edge device, keyed by linkId, with an optional credential
 * report, the next database version stamp and HMAC parameters and data. EdgeDeviceAuditsResult
 * holds a list of these and relies on isEmpty to decide whether any audits arrived.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class EdgeDeviceAudits {
  @SerializedName("linkId")
  public String linkId;

  /**
   * Starts as an empty list, which stays in place when the JSON has no "audits" key. The
   * three-argument constructor replaces it with whatever list is passed, null included.
   */
  @SerializedName("audits")
  public List<EdgeDeviceAudit> audits = new ArrayList<EdgeDeviceAudit>();

  @SerializedName("credentialReport")
  public List<CredentialReportEntry> credentialReport;

  @SerializedName("nxtDbVerTS")
  public String nextDbVersionTimestamp;

  @SerializedName("genPrmtrs")
  public HMACGeneralParameters hmacGeneralParameters;

  @SerializedName("hmacData")
  public HMACData hmacData;

  public EdgeDeviceAudits() {}

  /**
   * Leaves credentialReport and both HMAC fields null.
   */
  public EdgeDeviceAudits(String linkId, List<EdgeDeviceAudit> audits, String nextDbVersionTimestamp) {
    this.linkId = linkId;
    this.audits = audits;
    this.nextDbVersionTimestamp = nextDbVersionTimestamp;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("EdgeDeviceAudits [");
    if (linkId != null) {
      builder.append("linkId=");
      builder.append(linkId);
      builder.append(", ");
    }
    if (audits != null) {
      builder.append("audits=");
      builder.append(audits);
      builder.append(", ");
    }
    // The credential report is printed only when it is non-empty, while audits prints even as [].
    if (credentialReport != null && !credentialReport.isEmpty()) {
      builder.append("credentialReport=");
      builder.append(credentialReport);
      builder.append(", ");
    }
    if (nextDbVersionTimestamp != null) {
      builder.append("nextDbVersionTimestamp=");
      builder.append(nextDbVersionTimestamp);
      builder.append(", ");
    }
    if (hmacGeneralParameters != null) {
      builder.append("hmacGeneralParameters=");
      builder.append(hmacGeneralParameters);
      builder.append(", ");
    }
    if (hmacData != null) {
      builder.append("hmacData=");
      builder.append(hmacData);
    }
    builder.append("]");
    return builder.toString();
  }

  /**
   * Looks only at audits, so an object that carries only a credential report still counts as
   * empty. For example, audits = [] with credentialReport = [x] returns true.
   */
  public boolean isEmpty() {
    return audits == null || audits.isEmpty();
  }
}
