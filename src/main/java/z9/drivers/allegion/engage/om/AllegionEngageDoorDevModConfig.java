/*
 * JPA entity holding one door's lock settings as a subtype of DevModConfig, stored in the shared
 * hierarchy under the discriminator DOOR_ALLEGION_ENGAGE, which getType also returns. The settings
 * are boxed Integers, Booleans, local enums saved by name, a list of alert codes, an embedded
 * access point and a download schedule, so any of them can be null. The class declares getters
 * only; each returns its field unchanged.
 */
package z9.drivers.allegion.engage.om;

import java.sql.Time;
import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OrderColumn;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevModConfigType;

/**
 * The ENGAGE settings of a door, from which its lock configuration is built.
 * A null value is unset: the lock's own value, then the driver's default, is used instead.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@DiscriminatorValue("DOOR_ALLEGION_ENGAGE")
public class AllegionEngageDoorDevModConfig extends DevModConfig
{
	/** Lock function */
	@Enumerated(EnumType.STRING)
	private AllegionEngageConfigType configType;

	/**
	 * Numeric settings are boxed so that a column left null reads back as null instead of becoming
	 * 0.
	 */
	private Integer centralDecisionModeTimeout;

	private Integer credentialSectorNum;

	private Integer jaguarSectors;

	private Integer lockId;

	/**
	 * Flags use Boolean rather than boolean, giving three states: true, false and null.
	 */
	private Boolean firstManIn;

	private Boolean dogOnNextExitEnable;

	/**
	 * Stored as the constant's name, so reordering constants is harmless. Renaming or removing one
	 * leaves already saved rows with text that no longer matches any constant.
	 */
	@Enumerated(EnumType.STRING)
	private AllegionEngageBatteryFailState batteryFailState;

	private Boolean blinkInteriorLedWhenLocked;

	private Boolean privacyRapidBlink;

	private Boolean ipbAuditEnable;

	@Enumerated(EnumType.STRING)
	private AllegionEngageWifiAlertEnable wifiAlertEnable;

	/** Audit codes raised as Wi-Fi alerts, e.g. "0x0713" */
	@ElementCollection(fetch = FetchType.EAGER)
	@OrderColumn
	private List<String> wifiAlertSelection;

	private Integer wifiDownloadRetryTimeInterval;

	private Integer wifiDownloadRetryCount;

	private Boolean dpsAuditsEnable;

	private Boolean beeperEnable;

	@Enumerated(EnumType.STRING)
	private AllegionEngageReaderSensitivity readerSensitivity;

	private Boolean proxConfigHID;

	private Boolean proxConfigGECASI;

	private Boolean proxConfigGE4001;

	private Boolean proxConfigGE4002;

	private Boolean proxConfigAWID;

	private Boolean uid14443;

	private Boolean mifare14443;

	private Boolean mifarePlus14443;

	private Boolean noc14443;

	private Boolean iClass15693;

	private Boolean uid15693;

	private Boolean iClassUID40B;

	/**
	 * The stored text keeps the leading underscore of these constant names, for example
	 * "_75_BIT_PIV".
	 */
	@Enumerated(EnumType.STRING)
	private AllegionEngagePIVConfig pivConfig;

	@Enumerated(EnumType.STRING)
	private AllegionEngageIClassFormat iClassFormat;

	private Boolean iClassSecure;

	private Boolean magTrack1;

	private Boolean magTrack2;

	private Boolean magTrack3;

	private Boolean magLowPowerEnable;

	private Integer backlightTimeout;

	@Enumerated(EnumType.STRING)
	private AllegionEngageKeyboardOutputFormat keyboardOutputFormat;

	private Integer keypadFacilityCode;

	private Integer keypadBufferCache;

	private Integer keystrokeTimeout;

	private Integer pinLength;

	private Boolean pinEnable;

	@Enumerated(EnumType.STRING)
	private AllegionEngageCommFailSafeMode gatewayCommFailSafeMode;

	private Boolean invalidCardPresentedAudit;

	/** Access point the lock is to use, or null to leave its Wi-Fi settings as they are */
	@Embedded
	private AllegionEngageWiFiSettings wifiSettings;

	/** Hours between the lock's database downloads; null or 0 means 24 */
	private Integer dbDownloadIntervalHours;

	/** Time of day the downloads are aligned to, when 24 is a multiple of the interval */
	private Time dbDownloadIntervalAlignment;

	/**
	 * Agrees with the DiscriminatorValue on the class; both give DOOR_ALLEGION_ENGAGE, so the
	 * reported type matches the rows this class is loaded from.
	 */
	@Override
	public DevModConfigType getType()
	{
		return DevModConfigType.DOOR_ALLEGION_ENGAGE;
	}

	/**
	 * This and the following getters return the stored value as is; a null result is left for
	 * callers to replace with their own fallback.
	 */
	public AllegionEngageConfigType getConfigType()
	{
		return configType;
	}

	public Integer getCentralDecisionModeTimeout()
	{
		return centralDecisionModeTimeout;
	}

	public Integer getCredentialSectorNum()
	{
		return credentialSectorNum;
	}

	public Integer getJaguarSectors()
	{
		return jaguarSectors;
	}

	public Integer getLockId()
	{
		return lockId;
	}

	public Boolean getFirstManIn()
	{
		return firstManIn;
	}

	public Boolean getDogOnNextExitEnable()
	{
		return dogOnNextExitEnable;
	}

	public AllegionEngageBatteryFailState getBatteryFailState()
	{
		return batteryFailState;
	}

	public Boolean getBlinkInteriorLedWhenLocked()
	{
		return blinkInteriorLedWhenLocked;
	}

	public Boolean getPrivacyRapidBlink()
	{
		return privacyRapidBlink;
	}

	public Boolean getIpbAuditEnable()
	{
		return ipbAuditEnable;
	}

	public AllegionEngageWifiAlertEnable getWifiAlertEnable()
	{
		return wifiAlertEnable;
	}

	/**
	 * Returns the list object held by the entity, not a copy, so a caller's changes affect this
	 * entity. EAGER fetch loads it together with the row, and the order column keeps the saved
	 * order.
	 */
	public List<String> getWifiAlertSelection()
	{
		return wifiAlertSelection;
	}

	public Integer getWifiDownloadRetryTimeInterval()
	{
		return wifiDownloadRetryTimeInterval;
	}

	public Integer getWifiDownloadRetryCount()
	{
		return wifiDownloadRetryCount;
	}

	public Boolean getDpsAuditsEnable()
	{
		return dpsAuditsEnable;
	}

	public Boolean getBeeperEnable()
	{
		return beeperEnable;
	}

	public AllegionEngageReaderSensitivity getReaderSensitivity()
	{
		return readerSensitivity;
	}

	public Boolean getProxConfigHID()
	{
		return proxConfigHID;
	}

	public Boolean getProxConfigGECASI()
	{
		return proxConfigGECASI;
	}

	public Boolean getProxConfigGE4001()
	{
		return proxConfigGE4001;
	}

	public Boolean getProxConfigGE4002()
	{
		return proxConfigGE4002;
	}

	public Boolean getProxConfigAWID()
	{
		return proxConfigAWID;
	}

	public Boolean getUid14443()
	{
		return uid14443;
	}

	public Boolean getMifare14443()
	{
		return mifare14443;
	}

	public Boolean getMifarePlus14443()
	{
		return mifarePlus14443;
	}

	public Boolean getNoc14443()
	{
		return noc14443;
	}

	public Boolean getIClass15693()
	{
		return iClass15693;
	}

	public Boolean getUid15693()
	{
		return uid15693;
	}

	public Boolean getIClassUID40B()
	{
		return iClassUID40B;
	}

	public AllegionEngagePIVConfig getPivConfig()
	{
		return pivConfig;
	}

	public AllegionEngageIClassFormat getIClassFormat()
	{
		return iClassFormat;
	}

	public Boolean getIClassSecure()
	{
		return iClassSecure;
	}

	public Boolean getMagTrack1()
	{
		return magTrack1;
	}

	public Boolean getMagTrack2()
	{
		return magTrack2;
	}

	public Boolean getMagTrack3()
	{
		return magTrack3;
	}

	public Boolean getMagLowPowerEnable()
	{
		return magLowPowerEnable;
	}

	public Integer getBacklightTimeout()
	{
		return backlightTimeout;
	}

	public AllegionEngageKeyboardOutputFormat getKeyboardOutputFormat()
	{
		return keyboardOutputFormat;
	}

	public Integer getKeypadFacilityCode()
	{
		return keypadFacilityCode;
	}

	public Integer getKeypadBufferCache()
	{
		return keypadBufferCache;
	}

	public Integer getKeystrokeTimeout()
	{
		return keystrokeTimeout;
	}

	public Integer getPinLength()
	{
		return pinLength;
	}

	public Boolean getPinEnable()
	{
		return pinEnable;
	}

	public AllegionEngageCommFailSafeMode getGatewayCommFailSafeMode()
	{
		return gatewayCommFailSafeMode;
	}

	public Boolean getInvalidCardPresentedAudit()
	{
		return invalidCardPresentedAudit;
	}

	public AllegionEngageWiFiSettings getWifiSettings()
	{
		return wifiSettings;
	}

	/**
	 * Returned raw: the 24-hour meaning of null and 0 is not applied here, so callers must map
	 * both themselves. For example, 0 gives 24 hours between downloads, and 6 gives four downloads
	 * a day.
	 */
	public Integer getDbDownloadIntervalHours()
	{
		return dbDownloadIntervalHours;
	}

	/**
	 * Applies only when 24 is a multiple of the interval, for example 6 or 8 hours but not 5.
	 * java.sql.Time maps to a SQL TIME column, so only a time of day is stored.
	 */
	public Time getDbDownloadIntervalAlignment()
	{
		return dbDownloadIntervalAlignment;
	}
}
