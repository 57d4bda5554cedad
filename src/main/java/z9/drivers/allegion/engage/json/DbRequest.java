/*
 * Gson data holder for a database request body, built from nested objects for the database, its
 * config, a new access point config, a download time, the next version stamp and HMAC parameters
 * and data. Each public field maps to a short JSON key through @SerializedName, and toString gives
 * a log summary that lists only the fields that are set.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class DbRequest {
    /**
     * The quoted key, not the Java field name, decides what Gson reads and writes, so a field can
     * be renamed freely but changing the string changes the JSON.
     */
    @SerializedName("db")
    public Db db;

    @SerializedName("config")
    public Config config;

    @SerializedName("apCfgNew")
    public NewAccessPointConfig apConfigNew;

    @SerializedName("dbDwnLdTm")
    public EngageDateTime dbDownloadTime;

    /**
     * Held as the raw string from or for the JSON, so no date format is checked or parsed here.
     */
    @SerializedName("nxtDbVerTS")
    public String nextDbVersionTimestamp;

    @SerializedName("genPrmtrs")
    public HMACGeneralParameters hmacGeneralParameters;

    /**
     * The HMAC parameters and data travel as nested objects; nothing in this class computes or
     * checks them.
     */
    @SerializedName("hmacData")
    public HMACData hmacData;

    @Override
    public String toString() {
      // Each non-null field is written as name=value followed by a comma, and nested objects print
      // through their own toString.
      StringBuilder builder = new StringBuilder();
      builder.append("DbRequest [");
      if (db != null) {
        builder.append("db=");
        builder.append(db);
        builder.append(", ");
      }
      if (config != null) {
        builder.append("config=");
        builder.append(config);
        builder.append(", ");
      }
      if (apConfigNew != null) {
        builder.append("apConfigNew=");
        builder.append(apConfigNew);
        builder.append(", ");
      }
      if (dbDownloadTime != null) {
        builder.append("dbDownloadTime=");
        builder.append(dbDownloadTime);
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
}
