/*
 * Holds one lock configuration as a Gson-mapped set of public fields, where each @SerializedName
 * gives the short JSON key and the Java name is the readable form. Every field is a boxed or
 * reference type, so a setting nobody assigned stays null instead of 0 or false. toString walks
 * the fields in a fixed order and prints only the non-null ones. No Boolean here uses Gson's
 * default boolean mapping: each one carries an @JsonAdapter naming either TFBooleanSerializer or
 * ZeroOneBooleanSerializer, and that class decides its JSON form. There is no constructor, so
 * callers and Gson both start from an all-null object.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import z9.drivers.allegion.engage.json.enums.BatteryFailState;
import z9.drivers.allegion.engage.json.enums.CommFailSafeMode;
import z9.drivers.allegion.engage.json.enums.ConfigType;
import z9.drivers.allegion.engage.json.enums.IClassFormat;
import z9.drivers.allegion.engage.json.enums.KeyboardOutputFormat;
import z9.drivers.allegion.engage.json.enums.PIVConfig;
import z9.drivers.allegion.engage.json.enums.ReaderSensitivity;
import z9.drivers.allegion.engage.json.enums.WifiAlertEnable;
import z9.drivers.allegion.engage.json.serializers.TFBooleanSerializer;
import z9.drivers.allegion.engage.json.serializers.ZeroOneBooleanSerializer;
import z9.obfuscation.Obfuscate;

@SuppressWarnings("javadoc")
@Obfuscate
public class Config {

	/**
	 * type is printed first by toString and, like every other field, stays null until set; the
	 * enum's own toString decides how it prints.
	 */
	@SerializedName("type")
	public ConfigType type;

	/**
	 * relock is an Integer, not an int, so an absent key reads back as null rather than 0, and
	 * toString skips a null but prints a 0.
	 */
	@SerializedName("relock")
	public Integer relock;

	@SerializedName("cntrlDecTimeout")
	public Integer centralDecisionModeTimeout;

	@SerializedName("credSectNum")
	public Integer credentialSectorNum;

	/**
	 * credentialSectorNum, jaguarSectors and lockId get no range check in this class; any Integer,
	 * including a negative one, is stored and serialized as given.
	 */
	@SerializedName("jagSectors")
	public Integer jaguarSectors;

	@SerializedName("lockId")
	public Integer lockId;

	/**
	 * groupIds has no default, unlike AutoUnlock.days, so code that adds ids must create the list
	 * first.
	 */
	@SerializedName("groupIds")
	public List<Integer> groupIds;

	@SerializedName("doorProp")
	public Integer doorPropDelay;

	/**
	 * doorPropDelayEnable and doorPropDelay are separate fields and nothing in this class keeps
	 * them consistent; either one can be set without the other.
	 */
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("doorPropEn")
	public Boolean doorPropDelayEnable;

	@SerializedName("ada")
	public Integer adaDelay;

	/**
	 * firstManIn, dogOnNextExitEnable and dstEnable are the only Booleans that use
	 * ZeroOneBooleanSerializer, and every other Boolean uses TFBooleanSerializer, so copying the
	 * annotation from a neighbouring field can change a key's JSON form.
	 */
	@JsonAdapter(ZeroOneBooleanSerializer.class)
	@SerializedName("firstManIn")
	public Boolean firstManIn;

	@JsonAdapter(ZeroOneBooleanSerializer.class)
	@SerializedName("dneEn")
	public Boolean dogOnNextExitEnable;

	@SerializedName("battFail")
	public BatteryFailState batteryFailState;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("blinkIntLed")
	public Boolean blinkInteriorLedWhenLocked;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("rapidBlink")
	public Boolean privacyRapidBlink;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("ipbAuditEnable")
	public Boolean ipbAuditEnable;

	/**
	 * dstEnable is a Boolean while dstStart and dstEnd are free-form Strings; no parsing or check
	 * in this class ties the three together.
	 */
	@JsonAdapter(ZeroOneBooleanSerializer.class)
	@SerializedName("dstEnable")
	public Boolean dstEnable;

	@SerializedName("dstStart")
	public String dstStart;

	@SerializedName("dstEnd")
	public String dstEnd;

	/**
	 * rtcTime, firmwareDownloadTime and firmwareImplementTime are nested EngageDateTime objects,
	 * so their JSON shape and printed form come from that class, unlike the String-typed dstStart
	 * and dstEnd.
	 */
	@SerializedName("rtcTime")
	public EngageDateTime rtcTime;

	@SerializedName("wifiAlertEn")
	public WifiAlertEnable wifiAlertEnable;

	/**
	 * wifiAlertSelection also starts null; when set it prints through List.toString, for example
	 * [a, b].
	 */
	@SerializedName("wifiAlertSel")
	public List<String> wifiAlertSelection;

	/**
	 * wifiDownloadRetryTimeInterval and wifiDownloadRetryCount carry no unit or bounds in this
	 * class, and values pass to JSON unchanged.
	 */
	@SerializedName("wifiDwnldRtyTmIntv")
	public Integer wifiDownloadRetryTimeInterval;

	@SerializedName("wifiDwnldRtyCnt")
	public Integer wifiDownloadRetryCount;

	/**
	 * firmwareUrl is a plain String with no URL parsing or validation here, and toString prints it
	 * in full.
	 */
	@SerializedName("fwurl")
	public String firmwareUrl;

	@SerializedName("fwDwnldTm")
	public EngageDateTime firmwareDownloadTime;

	@SerializedName("fwImplTm")
	public EngageDateTime firmwareImplementTime;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("dpsEn")
	public Boolean dpsAuditsEnable;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("bprEn")
	public Boolean beeperEnable;

	@SerializedName("rdrSense")
	public ReaderSensitivity readerSensitivity;

	/**
	 * Each flag from proxConfigHID through iClassUID40b is an independent TFBooleanSerializer
	 * Boolean; setting one does not clear or imply any other.
	 */
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("proxConfHID")
	public Boolean proxConfigHID;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("proxConfGECASI")
	public Boolean proxConfigGECASI;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("proxConfGE4001")
	public Boolean proxConfigGE4001;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("proxConfGE4002")
	public Boolean proxConfigGE4002;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("proxConfAWID")
	public Boolean proxConfigAWID;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("uid14443")
	public Boolean uid14443;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("mi14443")
	public Boolean mifare14443;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("mip14443")
	public Boolean mifarePlus14443;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("noc14443")
	public Boolean noc14443;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("iCls15693")
	public Boolean iClass15693;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("uid15693")
	public Boolean uid15693;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("iClsUID40b")
	public Boolean iClassUID40b;

	/**
	 * pivConfig and iClassFormat are enums whose allowed values live in the enums package;
	 * toString prints iClassSecure directly after them.
	 */
	@SerializedName("pivCnfg")
	public PIVConfig pivConfig;

	@SerializedName("iClsFrmt")
	public IClassFormat iClassFormat;

	/**
	 * magTrack1 to magTrack3 are three independent flags, and any combination, including all null,
	 * is kept.
	 */
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("magtrk1")
	public Boolean magTrack1;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("magtrk2")
	public Boolean magTrack2;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("magtrk3")
	public Boolean magTrack3;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("magLwPwrEn")
	public Boolean magLowPowerEnable;

	/**
	 * backlightTimeout is an Integer with no unit or limit enforced here.
	 */
	@SerializedName("bckLghtTmOut")
	public Integer backlightTimeout;

	/**
	 * The JSON key keyboardOutput maps to an enum, so only values the KeyboardOutputFormat enum
	 * can represent round-trip.
	 */
	@SerializedName("keyboardOutput")
	public KeyboardOutputFormat keyboardOutputFormat;

	/**
	 * keypadFacilityCode, keypadBufferCache and keystrokeTimeout are unchecked Integers, stored
	 * and written exactly as assigned.
	 */
	@SerializedName("kpFclCode")
	public Integer keypadFacilityCode;

	@SerializedName("kpBuffCache")
	public Integer keypadBufferCache;

	@SerializedName("keystrokeTO")
	public Integer keystrokeTimeout;

	/**
	 * The short JSON key pin belongs to the Boolean pinEnable, while the length uses the key
	 * pinLength; code that looks fields up by key must not mix them up.
	 */
	@SerializedName("pinLength")
	public Integer pinLength;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("pin")
	public Boolean pinEnable;

	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("immRelockEn")
	public Boolean immediateRelockEnable;

	/**
	 * The JSON key is gatewayCommFail while the Java name adds SafeMode, so searches across JSON
	 * and Java need both spellings.
	 */
	@SerializedName("gatewayCommFail")
	public CommFailSafeMode gatewayCommFailSafeMode;

	/**
	 * invalidCardPresentedAudit is the last field toString prints, although iClassSecure is
	 * declared after it.
	 */
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("invCrdAudEn")
	public Boolean invalidCardPresentedAudit;

	/**
	 * iClassSecure is declared last, but toString prints it right after iClassFormat, so printed
	 * order and declaration order differ here.
	 */
	@JsonAdapter(TFBooleanSerializer.class)
	@SerializedName("iClsSec")
	public Boolean iClassSecure;

	/**
	 * Appends name=value and then ", " for each non-null field in a fixed order. Booleans print as
	 * Java true or false whichever adapter shapes their JSON. For example, relock 5 and firstManIn
	 * true, with type and every field between them null, give text starting "Config [relock=5,
	 * firstManIn=true, ". The labels are string literals, so renaming a field needs its literal
	 * changed by hand.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Config [");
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
		if (centralDecisionModeTimeout != null) {
			builder.append("centralDecisionModeTimeout=");
			builder.append(centralDecisionModeTimeout);
			builder.append(", ");
		}
		if (credentialSectorNum != null) {
			builder.append("credentialSectorNum=");
			builder.append(credentialSectorNum);
			builder.append(", ");
		}
		if (jaguarSectors != null) {
			builder.append("jaguarSectors=");
			builder.append(jaguarSectors);
			builder.append(", ");
		}
		if (lockId != null) {
			builder.append("lockId=");
			builder.append(lockId);
			builder.append(", ");
		}
		if (groupIds != null) {
			builder.append("groupIds=");
			builder.append(groupIds);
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
		if (rtcTime != null) {
			builder.append("rtcTime=");
			builder.append(rtcTime);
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
		if (wifiDownloadRetryTimeInterval != null) {
			builder.append("wifiDownloadRetryTimeInterval=");
			builder.append(wifiDownloadRetryTimeInterval);
			builder.append(", ");
		}
		if (wifiDownloadRetryCount != null) {
			builder.append("wifiDownloadRetryCount=");
			builder.append(wifiDownloadRetryCount);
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
		if (dpsAuditsEnable != null) {
			builder.append("dpsAuditsEnable=");
			builder.append(dpsAuditsEnable);
			builder.append(", ");
		}
		if (beeperEnable != null) {
			builder.append("beeperEnable=");
			builder.append(beeperEnable);
			builder.append(", ");
		}
		if (readerSensitivity != null) {
			builder.append("readerSensitivity=");
			builder.append(readerSensitivity);
			builder.append(", ");
		}
		if (proxConfigHID != null) {
			builder.append("proxConfigHID=");
			builder.append(proxConfigHID);
			builder.append(", ");
		}
		if (proxConfigGECASI != null) {
			builder.append("proxConfigGECASI=");
			builder.append(proxConfigGECASI);
			builder.append(", ");
		}
		if (proxConfigGE4001 != null) {
			builder.append("proxConfigGE4001=");
			builder.append(proxConfigGE4001);
			builder.append(", ");
		}
		if (proxConfigGE4002 != null) {
			builder.append("proxConfigGE4002=");
			builder.append(proxConfigGE4002);
			builder.append(", ");
		}
		if (proxConfigAWID != null) {
			builder.append("proxConfigAWID=");
			builder.append(proxConfigAWID);
			builder.append(", ");
		}
		if (uid14443 != null) {
			builder.append("uid14443=");
			builder.append(uid14443);
			builder.append(", ");
		}
		if (mifare14443 != null) {
			builder.append("mifare14443=");
			builder.append(mifare14443);
			builder.append(", ");
		}
		if (mifarePlus14443 != null) {
			builder.append("mifarePlus14443=");
			builder.append(mifarePlus14443);
			builder.append(", ");
		}
		if (noc14443 != null) {
			builder.append("noc14443=");
			builder.append(noc14443);
			builder.append(", ");
		}
		if (iClass15693 != null) {
			builder.append("iClass15693=");
			builder.append(iClass15693);
			builder.append(", ");
		}
		if (uid15693 != null) {
			builder.append("uid15693=");
			builder.append(uid15693);
			builder.append(", ");
		}
		if (iClassUID40b != null) {
			builder.append("iClassUID40b=");
			builder.append(iClassUID40b);
			builder.append(", ");
		}
		if (pivConfig != null) {
			builder.append("pivConfig=");
			builder.append(pivConfig);
			builder.append(", ");
		}
		if (iClassFormat != null) {
			builder.append("iClassFormat=");
			builder.append(iClassFormat);
			builder.append(", ");
		}
		if (iClassSecure != null) {
			builder.append("iClassSecure=");
			builder.append(iClassSecure);
			builder.append(", ");
		}
		if (magTrack1 != null) {
			builder.append("magTrack1=");
			builder.append(magTrack1);
			builder.append(", ");
		}
		if (magTrack2 != null) {
			builder.append("magTrack2=");
			builder.append(magTrack2);
			builder.append(", ");
		}
		if (magTrack3 != null) {
			builder.append("magTrack3=");
			builder.append(magTrack3);
			builder.append(", ");
		}
		if (magLowPowerEnable != null) {
			builder.append("magLowPowerEnable=");
			builder.append(magLowPowerEnable);
			builder.append(", ");
		}
		if (backlightTimeout != null) {
			builder.append("backlightTimeout=");
			builder.append(backlightTimeout);
			builder.append(", ");
		}
		if (keyboardOutputFormat != null) {
			builder.append("keyboardOutputFormat=");
			builder.append(keyboardOutputFormat);
			builder.append(", ");
		}
		if (keypadFacilityCode != null) {
			builder.append("keypadFacilityCode=");
			builder.append(keypadFacilityCode);
			builder.append(", ");
		}
		if (keypadBufferCache != null) {
			builder.append("keypadBufferCache=");
			builder.append(keypadBufferCache);
			builder.append(", ");
		}
		if (keystrokeTimeout != null) {
			builder.append("keystrokeTimeout=");
			builder.append(keystrokeTimeout);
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
		if (invalidCardPresentedAudit != null) {
			builder.append("invalidCardPresentedAudit=");
			builder.append(invalidCardPresentedAudit);
			builder.append(", ");
		}
		builder.append("]");
		return builder.toString();
	}

}
