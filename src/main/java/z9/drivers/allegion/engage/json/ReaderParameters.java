/*
 * Holds a reader's configuration and identity values as exchanged in JSON, with Gson mapping each
 * short wire key to a descriptive public field through @SerializedName. Most on/off settings go
 * through TFBooleanSerializer instead of Gson's default boolean handling. The enum-typed fields
 * (sensitivity, PIV, iClass format, keyboard output) depend on how their own enum types are
 * mapped. Every field is a boxed type or an object, so a key absent from the JSON leaves its field
 * null, and toString prints only the non-null fields.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.IClassFormat;
import z9.drivers.allegion.engage.json.enums.KeyboardOutputFormat;
import z9.drivers.allegion.engage.json.enums.PIVConfig;
import z9.drivers.allegion.engage.json.enums.ReaderSensitivity;
import z9.drivers.allegion.engage.json.serializers.TFBooleanSerializer;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class ReaderParameters {
	@SerializedName("bprEn")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean beeperEnable;

	/**
	 * Enum field with no adapter on it, so how the JSON value maps to a constant is decided by the
	 * ReaderSensitivity type itself.
	 */
	@SerializedName("rdrSense")
	public ReaderSensitivity readerSensitivity;

	/**
	 * Boxed Integer, so JSON without this key leaves null rather than 0, and callers can tell a
	 * missing value from a reported zero.
	 */
	@SerializedName("daysInUse")
	public Integer daysInUse;

	@SerializedName("sn")
	public String serialNum;

	@SerializedName("hwVer")
	public String hwVersion;

	/**
	 * Read and written through EngageDate, whose own mapping decides the accepted date text;
	 * toString prints it through that type's toString.
	 */
	@SerializedName("mfgDt")
	public EngageDate manufactureDate;

	@SerializedName("configCrdPrsntd")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean configCardPresented;

	/**
	 * The five proxConf flags each map to their own key and are independent of one another, so
	 * JSON carrying only some of them leaves the rest null.
	 */
	@SerializedName("proxConfHID")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean proxConfigHID;

	@SerializedName("proxConfGECASI")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean proxConfigGECASI;

	@SerializedName("proxConfGE4001")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean proxConfigGE4001;

	@SerializedName("proxConfGE4002")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean proxConfigGE4002;

	@SerializedName("proxConfAWID")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean proxConfigAWID;

	/**
	 * The 14443 and 15693 flags that follow use the same pattern: one nullable switch per key,
	 * each converted by TFBooleanSerializer.
	 */
	@SerializedName("uid14443")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean uid14443;

	@SerializedName("mi14443")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean mifare14443;

	@SerializedName("mip14443")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean mifarePlus14443;

	@SerializedName("noc14443")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean noc14443;

	@SerializedName("iCls15693")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean iClass15693;

	@SerializedName("uid15693")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean uid15693;

	@SerializedName("iClsUID40b")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean iClassUID40b;

	@SerializedName("pivCnfg")
	public PIVConfig pivConfig;

	@SerializedName("iClsFrmt")
	public IClassFormat iClassFormat;

	/**
	 * The three magtrk flags are separate keys, so each track setting can be present or absent on
	 * its own.
	 */
	@SerializedName("magtrk1")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean magTrack1;

	@SerializedName("magtrk2")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean magTrack2;

	@SerializedName("magtrk3")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean magTrack3;

	@SerializedName("magLwPwrEn")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean magLowPowerEnable;

	/**
	 * The numeric settings from here on are plain Integers with no range check in this class; any
	 * bounds are up to the code that builds or reads the object.
	 */
	@SerializedName("bckLghtTmOut")
	public Integer backlightTimeout;

	@SerializedName("keyboardOutput")
	public KeyboardOutputFormat keyboardOutputFormat;

	@SerializedName("kpFclCode")
	public Integer keypadFacilityCode;

	@SerializedName("kpBuffCache")
	public Integer keypadBufferCache;

	@SerializedName("keystrokeTO")
	public Integer keystrokeTimeout;

	@SerializedName("customKeyPrsntd")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean customKeyPresented;

	/**
	 * Declared last, but toString prints it between iClassFormat and magTrack1, so the printed
	 * order differs from the declaration order.
	 */
	@SerializedName("iClsSec")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean iClassSecure;

	/**
	 * Builds a bracketed, comma-separated name=value list and skips null fields; for example, with
	 * only daysInUse=12 and customKeyPresented=false set, the result is "ReaderParameters
	 * [daysInUse=12, customKeyPresented=false]".
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ReaderParameters [");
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
		if (daysInUse != null) {
			builder.append("daysInUse=");
			builder.append(daysInUse);
			builder.append(", ");
		}
		if (serialNum != null) {
			builder.append("serialNum=");
			builder.append(serialNum);
			builder.append(", ");
		}
		if (hwVersion != null) {
			builder.append("hwVersion=");
			builder.append(hwVersion);
			builder.append(", ");
		}
		if (manufactureDate != null) {
			builder.append("manufactureDate=");
			builder.append(manufactureDate);
			builder.append(", ");
		}
		if (configCardPresented != null) {
			builder.append("configCardPresented=");
			builder.append(configCardPresented);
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
		// This is the final entry, so no separator is appended before the closing bracket.
		if (customKeyPresented != null) {
			builder.append("customKeyPresented=");
			builder.append(customKeyPresented);
		}
		builder.append("]");
		return builder.toString();
	}

}
