/*
 * Maps a lock's configuration and status object to and from JSON: identity, dates and clock
 * values, relock and door timing, fail-safe modes, daylight saving, firmware and database download
 * details, Wi-Fi alerts, and audit and PIN switches. Every field is a reference type, so a value
 * left null stays distinct from false or zero, and toString skips it. Boolean flags use one of two
 * adapters, TFBooleanSerializer or ZeroOneBooleanSerializer, so a flag's wire form depends on
 * which one it names. Renaming a Java field changes neither its JSON key nor its toString label,
 * since both are string literals.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import z9.drivers.allegion.engage.json.enums.BatteryFailState;
import z9.drivers.allegion.engage.json.enums.CommFailSafeMode;
import z9.drivers.allegion.engage.json.enums.ConfigType;
import z9.drivers.allegion.engage.json.enums.DatabaseUpdateStatus;
import z9.drivers.allegion.engage.json.enums.DeviceModel;
import z9.drivers.allegion.engage.json.enums.LockOperationMode;
import z9.drivers.allegion.engage.json.enums.WifiAlertEnable;
import z9.drivers.allegion.engage.json.serializers.EnumAsIntSerializer;
import z9.drivers.allegion.engage.json.serializers.TFBooleanSerializer;
import z9.drivers.allegion.engage.json.serializers.ZeroOneBooleanSerializer;
import z9.obfuscation.Obfuscate;

/**
 * No constructor is declared, so only the implicit no-argument one exists; instances come from
 * Gson reading JSON or from assigning fields one by one.
 */
@Obfuscate
public class LockParameters {
	@SerializedName("name")
	public String name;
	
	@SerializedName("mdl")
	public DeviceModel model;
	
	@SerializedName("lckMode")
	public LockOperationMode lockOperationMode;
	
	/**
	 * Two serial numbers are kept apart, "lckSn" and "mainSn"; the latter differs in letter case
	 * from the "mainSN" key in HMACGeneralParameters, and Gson matches keys case-sensitively.
	 */
	@SerializedName("lckSn")
	public String lockSerialNum;
	
	@SerializedName("mainSn")
	public String mainSerialNum;
	
	/**
	 * The manufacture date uses EngageDate while the other time values here use EngageDateTime, so
	 * switching this field's type changes the JSON shape Gson expects for it.
	 */
	@SerializedName("mfgDt")
	public EngageDate manufactureDate;
	
	@SerializedName("daysInUse")
	public Integer daysInUse;
	
	@SerializedName("wtyAct")
	public EngageDateTime warrantyActivationDate;
	
	@SerializedName("hwVer")
	public String hwVersion;
	
	@SerializedName("rtcTime")
	public EngageDateTime rtcTime;
	
	@SerializedName("type")
	public ConfigType type;
	
	/**
	 * relock, doorProp and ada are plain Integers with no unit or range enforced here; Gson stores
	 * any int the JSON holds, negatives included, and a number beyond the int range makes reading
	 * fail.
	 */
	@SerializedName("relock")
	public Integer relock;
	
	@SerializedName("doorProp")
	public Integer doorPropDelay;
	
	/**
	 * The enable switch for the door prop delay is its own key, so the delay value and whether it
	 * applies can be set independently.
	 */
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("doorPropEn")
	public Boolean doorPropDelayEnable;
	
	@SerializedName("ada")
	public Integer adaDelay;
	
	/**
	 * This flag, dneEn and dstEnable go through ZeroOneBooleanSerializer while the other flags
	 * here use TFBooleanSerializer; moving a flag to the other adapter changes how it is encoded.
	 */
	@JsonAdapter(ZeroOneBooleanSerializer.class)
	@SerializedName("firstManIn")
	public Boolean firstManIn; // 0: off, 1: On
	
	@JsonAdapter(ZeroOneBooleanSerializer.class)
	@SerializedName("dneEn")
	public Boolean dogOnNextExitEnable; // 0: off, 1: On
	
	@SerializedName("battFail")
	public BatteryFailState batteryFailState;
	
	@JsonAdapter(ZeroOneBooleanSerializer.class)
	@SerializedName("dstEnable")
	public Boolean dstEnable;
	
	/**
	 * Both DST bounds are kept as raw strings without parsing, so their format is whatever the
	 * JSON carries; only the enable flag is typed.
	 */
	@SerializedName("dstStart")
	public String dstStart;
	
	@SerializedName("dstEnd")
	public String dstEnd;
	
	/**
	 * Database and firmware download or apply times are EngageDateTime values, while the next
	 * database version timestamp below stays a plain string.
	 */
	@SerializedName("dbDwnldTm")
	public EngageDateTime dbDownloadTime;
	
	@SerializedName("fwUrl")
	public String firmwareUrl;
	
	@SerializedName("fwDwnLdTm")
	public EngageDateTime firmwareDownloadTime;
	
	@SerializedName("fwImpTm")
	public EngageDateTime firmwareImplementTime;
	
	@SerializedName("nxtDbVerTS")
	public String nextDbVersionTimestamp;
	
	@SerializedName("wifiAlertEn")
	public WifiAlertEnable wifiAlertEnable;
	
	/**
	 * When the key is present Gson fills this with a list, so an empty JSON array gives an empty
	 * list rather than null; toString prints the list through its own toString.
	 */
	@SerializedName("wifiAlertSel")
	public List<String> wifiAlertSelection;
	
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("blinkIntLed")
	public Boolean blinkInteriorLedWhenLocked;
	
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("rapidBlink")
	public Boolean privacyRapidBlink;
	
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("ipbAuditEnable")
	public Boolean ipbAuditEnable;
	
	@SerializedName("lockId")
	public Integer lockId;
	
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("dpsEn")
	public Boolean dpsAuditsEnable;
	
	/**
	 * Unlike the other enum fields, this one is encoded by EnumAsIntSerializer, so its wire value
	 * follows that adapter rather than Gson's default enum handling.
	 */
	@JsonAdapter(EnumAsIntSerializer.class)
	@SerializedName("dbUpdateStatus")
	public DatabaseUpdateStatus dbUpdateStatus;
	
	@SerializedName("pinLength")
	public Integer pinLength;
	
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("pinEn")
	public Boolean pinEnable;
	
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("immRelockEn")
	public Boolean immediateRelockEnable;
	
	/**
	 * Both fail-safe settings share the CommFailSafeMode enum under different keys, so adding a
	 * constant to that enum affects both of them.
	 */
	@SerializedName("gatewayCommFail")
	public CommFailSafeMode gatewayCommFailSafeMode;
	
	@SerializedName("tamperFail")
	public CommFailSafeMode tamperFailSafeMode;
	
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("invCrdAudEn")
	public Boolean invalidCardPresentedAudit;
	
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("auditIDEn")
	public Boolean auditIDEnable;
	
	/**
	 * Retry interval and retry count are independent Integers; nothing here links one to the other
	 * or bounds either.
	 */
	@SerializedName("wifiDwnldRtyTmIntv")
	public Integer wifiDownloadRetryTimeInterval;
	
	@SerializedName("wifiDwnldRtyCnt")
	public Integer wifiDownloadRetryCount;

	/**
	 * Appends "label=value" for each non-null field in declaration order, skipping null ones; with
	 * only lockId 7 and wifiDownloadRetryCount 3 set, the result is "LockParameters [lockId=7,
	 * wifiDownloadRetryCount=3]".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LockParameters [");
		if (name != null) {
			builder.append("name=");
			builder.append(name);
			builder.append(", ");
		}
		if (model != null) {
			builder.append("model=");
			builder.append(model);
			builder.append(", ");
		}
		if (lockOperationMode != null) {
			builder.append("lockOperationMode=");
			builder.append(lockOperationMode);
			builder.append(", ");
		}
		if (lockSerialNum != null) {
			builder.append("lockSerialNum=");
			builder.append(lockSerialNum);
			builder.append(", ");
		}
		if (mainSerialNum != null) {
			builder.append("mainSerialNum=");
			builder.append(mainSerialNum);
			builder.append(", ");
		}
		// Nested values such as EngageDate, EngageDateTime and the enums print through their own
		// toString methods.
		if (manufactureDate != null) {
			builder.append("manufactureDate=");
			builder.append(manufactureDate);
			builder.append(", ");
		}
		if (daysInUse != null) {
			builder.append("daysInUse=");
			builder.append(daysInUse);
			builder.append(", ");
		}
		if (warrantyActivationDate != null) {
			builder.append("warrantyActivationDate=");
			builder.append(warrantyActivationDate);
			builder.append(", ");
		}
		if (hwVersion != null) {
			builder.append("hwVersion=");
			builder.append(hwVersion);
			builder.append(", ");
		}
		if (rtcTime != null) {
			builder.append("rtcTime=");
			builder.append(rtcTime);
			builder.append(", ");
		}
		if (type != null) {
			builder.append("type=");
			builder.append(type);
			builder.append(", ");
		}
		if (relock != null) {
			builder.append("relock=");
			builder.append(relock);
			builder.append(", ");
		}
		if (doorPropDelay != null) {
			builder.append("doorPropDelay=");
			builder.append(doorPropDelay);
			builder.append(", ");
		}
		if (doorPropDelayEnable != null) {
			builder.append("doorPropDelayEnable=");
			builder.append(doorPropDelayEnable);
			builder.append(", ");
		}
		if (adaDelay != null) {
			builder.append("adaDelay=");
			builder.append(adaDelay);
			builder.append(", ");
		}
		if (firstManIn != null) {
			builder.append("firstManIn=");
			builder.append(firstManIn);
			builder.append(", ");
		}
		if (dogOnNextExitEnable != null) {
			builder.append("dogOnNextExitEnable=");
			builder.append(dogOnNextExitEnable);
			builder.append(", ");
		}
		if (batteryFailState != null) {
			builder.append("batteryFailState=");
			builder.append(batteryFailState);
			builder.append(", ");
		}
		if (dstEnable != null) {
			builder.append("dstEnable=");
			builder.append(dstEnable);
			builder.append(", ");
		}
		if (dstStart != null) {
			builder.append("dstStart=");
			builder.append(dstStart);
			builder.append(", ");
		}
		if (dstEnd != null) {
			builder.append("dstEnd=");
			builder.append(dstEnd);
			builder.append(", ");
		}
		if (dbDownloadTime != null) {
			builder.append("dbDownloadTime=");
			builder.append(dbDownloadTime);
			builder.append(", ");
		}
		if (firmwareUrl != null) {
			builder.append("firmwareUrl=");
			builder.append(firmwareUrl);
			builder.append(", ");
		}
		if (firmwareDownloadTime != null) {
			builder.append("firmwareDownloadTime=");
			builder.append(firmwareDownloadTime);
			builder.append(", ");
		}
		if (firmwareImplementTime != null) {
			builder.append("firmwareImplementTime=");
			builder.append(firmwareImplementTime);
			builder.append(", ");
		}
		if (nextDbVersionTimestamp != null) {
			builder.append("nextDbVersionTimestamp=");
			builder.append(nextDbVersionTimestamp);
			builder.append(", ");
		}
		if (wifiAlertEnable != null) {
			builder.append("wifiAlertEnable=");
			builder.append(wifiAlertEnable);
			builder.append(", ");
		}
		if (wifiAlertSelection != null) {
			builder.append("wifiAlertSelection=");
			builder.append(wifiAlertSelection);
			builder.append(", ");
		}
		if (blinkInteriorLedWhenLocked != null) {
			builder.append("blinkInteriorLedWhenLocked=");
			builder.append(blinkInteriorLedWhenLocked);
			builder.append(", ");
		}
		if (privacyRapidBlink != null) {
			builder.append("privacyRapidBlink=");
			builder.append(privacyRapidBlink);
			builder.append(", ");
		}
		if (ipbAuditEnable != null) {
			builder.append("ipbAuditEnable=");
			builder.append(ipbAuditEnable);
			builder.append(", ");
		}
		if (lockId != null) {
			builder.append("lockId=");
			builder.append(lockId);
			builder.append(", ");
		}
		if (dpsAuditsEnable != null) {
			builder.append("dpsAuditsEnable=");
			builder.append(dpsAuditsEnable);
			builder.append(", ");
		}
		if (dbUpdateStatus != null) {
			builder.append("dbUpdateStatus=");
			builder.append(dbUpdateStatus);
			builder.append(", ");
		}
		if (pinLength != null) {
			builder.append("pinLength=");
			builder.append(pinLength);
			builder.append(", ");
		}
		if (pinEnable != null) {
			builder.append("pinEnable=");
			builder.append(pinEnable);
			builder.append(", ");
		}
		if (immediateRelockEnable != null) {
			builder.append("immediateRelockEnable=");
			builder.append(immediateRelockEnable);
			builder.append(", ");
		}
		if (gatewayCommFailSafeMode != null) {
			builder.append("gatewayCommFailSafeMode=");
			builder.append(gatewayCommFailSafeMode);
			builder.append(", ");
		}
		if (tamperFailSafeMode != null) {
			builder.append("tamperFailSafeMode=");
			builder.append(tamperFailSafeMode);
			builder.append(", ");
		}
		if (invalidCardPresentedAudit != null) {
			builder.append("invalidCardPresentedAudit=");
			builder.append(invalidCardPresentedAudit);
			builder.append(", ");
		}
		if (auditIDEnable != null) {
			builder.append("auditIDEnable=");
			builder.append(auditIDEnable);
			builder.append(", ");
		}
		if (wifiDownloadRetryTimeInterval != null) {
			builder.append("wifiDownloadRetryTimeInterval=");
			builder.append(wifiDownloadRetryTimeInterval);
			builder.append(", ");
		}
		// The last field adds no separator, so a record with every field set ends directly in "]".
		if (wifiDownloadRetryCount != null) {
			builder.append("wifiDownloadRetryCount=");
			builder.append(wifiDownloadRetryCount);
		}
		builder.append("]");
		return builder.toString();
	}

}
