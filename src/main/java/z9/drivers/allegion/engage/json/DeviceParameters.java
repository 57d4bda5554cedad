/*
 * Gson data holder for one set of device settings: access denial, relock method, heartbeat and
 * retry timing, card cache behaviour, PIN mode and button behaviour. Every field is a boxed type
 * or an enum, so any setting can be left null. Field-level adapters pick the JSON form for the
 * flag fields and for the two reader-type enums. toString lists only the non-null settings.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.CacheMemoryMode;
import z9.drivers.allegion.engage.json.enums.IpbOfflineConfig;
import z9.drivers.allegion.engage.json.enums.IpbOnlineConfig;
import z9.drivers.allegion.engage.json.enums.PinRequiredMode;
import z9.drivers.allegion.engage.json.enums.RelockMethod;
import z9.drivers.allegion.engage.json.enums.RsiApmType;
import z9.drivers.allegion.engage.json.enums.RsiCommFailSafeMode;
import z9.drivers.allegion.engage.json.enums.RsiRdrType;
import z9.drivers.allegion.engage.json.serializers.EnumAsIntSerializer;
import z9.drivers.allegion.engage.json.serializers.TFBooleanSerializer;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class DeviceParameters {

  /**
   * This flag and four others (clearCache, autoPurge, renInquiryEnable, ipbLedBlinkEnable) go
   * through TFBooleanSerializer instead of Gson's default boolean handling, so their JSON form is
   * whatever that adapter reads and writes.
   */
  @JsonAdapter(TFBooleanSerializer.class)
  @SerializedName("dnyAccs")
  public Boolean denyAccess;

  @SerializedName("relockMethod")
  public RelockMethod relockMethod;

  /**
   * Integer rather than int, so a missing value stays null. toString then skips it, and Gson
   * leaves it out of the JSON unless it is set to serialize nulls. No unit or range is enforced
   * here.
   */
  @SerializedName("rsiHrtbtTm")
  public Integer rsiHeartbeatTime;

  @SerializedName("rsiRtryTm")
  public Integer rsiRetryTimes;

  @SerializedName("rsiSubqtDly")
  public Integer rsiSubsequentDelay;

  @SerializedName("rsiFrstDly")
  public Integer rsiFirstDelay;

  /**
   * Only the count is carried; nothing here checks it against cacheMemoryMode or maxCacheEntries.
   */
  @SerializedName("cacheMemBts")
  public Integer cacheMemoryBitsPerCard;

  @JsonAdapter(TFBooleanSerializer.class)
  @SerializedName("clrCache")
  public Boolean clearCache;

  @JsonAdapter(TFBooleanSerializer.class)
  @SerializedName("autoPrg")
  public Boolean autoPurge;

  @SerializedName("rsiCommFailSfMd")
  public RsiCommFailSafeMode rsiCommFailSafeMode;

  @SerializedName("cacheMemMd")
  public CacheMemoryMode cacheMemoryMode;

  @SerializedName("maxCacheEntries")
  public Integer maxCacheEntries;

  @SerializedName("pinReqMode")
  public PinRequiredMode pinRequiredMode;

  @JsonAdapter(TFBooleanSerializer.class)
  @SerializedName("renInquiry")
  public Boolean renInquiryEnable;

  @JsonAdapter(TFBooleanSerializer.class)
  @SerializedName("ipbLedBlink")
  public Boolean ipbLedBlinkEnable;

  @SerializedName("ipbOnlineCfg")
  public IpbOnlineConfig ipbOnlineConfig;

  @SerializedName("ipbOfflineCfg")
  public IpbOfflineConfig ipbOfflineConfig;

  @SerializedName("ipbLongPress")
  public Integer ipbLongPress;

  /**
   * Unlike the other enum fields, rsiApmType and rsiRdrType go through EnumAsIntSerializer, so
   * their JSON form comes from that adapter rather than from constant names.
   */
  @JsonAdapter(EnumAsIntSerializer.class)
  @SerializedName("rsiApmType")
  public RsiApmType rsiApmType;

  @JsonAdapter(EnumAsIntSerializer.class)
  @SerializedName("rsiRdrType")
  public RsiRdrType rsiRdrType;

    @Override
    public String toString() {
      // Settings are appended in field order, and only the non-null ones, each as name=value with
      // a trailing comma.
      StringBuilder builder = new StringBuilder();
      builder.append("DeviceParameters [");
      if (denyAccess != null) {
        builder.append("denyAccess=");
        builder.append(denyAccess);
        builder.append(", ");
      }
      if (relockMethod != null) {
        builder.append("relockMethod=");
        builder.append(relockMethod);
        builder.append(", ");
      }
      if (rsiHeartbeatTime != null) {
        builder.append("rsiHeartbeatTime=");
        builder.append(rsiHeartbeatTime);
        builder.append(", ");
      }
      if (rsiRetryTimes != null) {
        builder.append("rsiRetryTimes=");
        builder.append(rsiRetryTimes);
        builder.append(", ");
      }
      if (rsiSubsequentDelay != null) {
        builder.append("rsiSubsequentDelay=");
        builder.append(rsiSubsequentDelay);
        builder.append(", ");
      }
      if (rsiFirstDelay != null) {
        builder.append("rsiFirstDelay=");
        builder.append(rsiFirstDelay);
        builder.append(", ");
      }
      if (cacheMemoryBitsPerCard != null) {
        builder.append("cacheMemoryBitsPerCard=");
        builder.append(cacheMemoryBitsPerCard);
        builder.append(", ");
      }
      if (clearCache != null) {
        builder.append("clearCache=");
        builder.append(clearCache);
        builder.append(", ");
      }
      if (autoPurge != null) {
        builder.append("autoPurge=");
        builder.append(autoPurge);
        builder.append(", ");
      }
      if (rsiCommFailSafeMode != null) {
        builder.append("rsiCommFailSafeMode=");
        builder.append(rsiCommFailSafeMode);
        builder.append(", ");
      }
      if (cacheMemoryMode != null) {
        builder.append("cacheMemoryMode=");
        builder.append(cacheMemoryMode);
        builder.append(", ");
      }
      if (maxCacheEntries != null) {
        builder.append("maxCacheEntries=");
        builder.append(maxCacheEntries);
        builder.append(", ");
      }
      if (pinRequiredMode != null) {
        builder.append("pinRequiredMode=");
        builder.append(pinRequiredMode);
        builder.append(", ");
      }
      if (renInquiryEnable != null) {
        builder.append("renInquiryEnable=");
        builder.append(renInquiryEnable);
        builder.append(", ");
      }
      if (ipbLedBlinkEnable != null) {
        builder.append("ipbLedBlinkEnable=");
        builder.append(ipbLedBlinkEnable);
        builder.append(", ");
      }
      if (ipbOnlineConfig != null) {
        builder.append("ipbOnlineConfig=");
        builder.append(ipbOnlineConfig);
        builder.append(", ");
      }
      if (ipbOfflineConfig != null) {
        builder.append("ipbOfflineConfig=");
        builder.append(ipbOfflineConfig);
        builder.append(", ");
      }
      if (ipbLongPress != null) {
        builder.append("ipbLongPress=");
        builder.append(ipbLongPress);
        builder.append(", ");
      }
      if (rsiApmType != null) {
        builder.append("rsiApmType=");
        builder.append(rsiApmType);
        builder.append(", ");
      }
      // As the last field, rsiRdrType is appended without a trailing comma.
      if (rsiRdrType != null) {
        builder.append("rsiRdrType=");
        builder.append(rsiRdrType);
      }
      builder.append("]");
      return builder.toString();
    }
}
