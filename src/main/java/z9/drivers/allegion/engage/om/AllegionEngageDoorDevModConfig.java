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

	private Integer centralDecisionModeTimeout;

	private Integer credentialSectorNum;

	private Integer jaguarSectors;

	private Integer lockId;

	private Boolean firstManIn;

	private Boolean dogOnNextExitEnable;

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

	@Override
	public DevModConfigType getType()
	{
		return DevModConfigType.DOOR_ALLEGION_ENGAGE;
	}

	public AllegionEngageConfigType getConfigType()
	{
		return configType;
	}

	public void setConfigType(AllegionEngageConfigType configType)
	{
		this.configType = configType;
	}

	public Integer getCentralDecisionModeTimeout()
	{
		return centralDecisionModeTimeout;
	}

	public void setCentralDecisionModeTimeout(Integer centralDecisionModeTimeout)
	{
		this.centralDecisionModeTimeout = centralDecisionModeTimeout;
	}

	public Integer getCredentialSectorNum()
	{
		return credentialSectorNum;
	}

	public void setCredentialSectorNum(Integer credentialSectorNum)
	{
		this.credentialSectorNum = credentialSectorNum;
	}

	public Integer getJaguarSectors()
	{
		return jaguarSectors;
	}

	public void setJaguarSectors(Integer jaguarSectors)
	{
		this.jaguarSectors = jaguarSectors;
	}

	public Integer getLockId()
	{
		return lockId;
	}

	public void setLockId(Integer lockId)
	{
		this.lockId = lockId;
	}

	public Boolean getFirstManIn()
	{
		return firstManIn;
	}

	public void setFirstManIn(Boolean firstManIn)
	{
		this.firstManIn = firstManIn;
	}

	public Boolean getDogOnNextExitEnable()
	{
		return dogOnNextExitEnable;
	}

	public void setDogOnNextExitEnable(Boolean dogOnNextExitEnable)
	{
		this.dogOnNextExitEnable = dogOnNextExitEnable;
	}

	public AllegionEngageBatteryFailState getBatteryFailState()
	{
		return batteryFailState;
	}

	public void setBatteryFailState(AllegionEngageBatteryFailState batteryFailState)
	{
		this.batteryFailState = batteryFailState;
	}

	public Boolean getBlinkInteriorLedWhenLocked()
	{
		return blinkInteriorLedWhenLocked;
	}

	public void setBlinkInteriorLedWhenLocked(Boolean blinkInteriorLedWhenLocked)
	{
		this.blinkInteriorLedWhenLocked = blinkInteriorLedWhenLocked;
	}

	public Boolean getPrivacyRapidBlink()
	{
		return privacyRapidBlink;
	}

	public void setPrivacyRapidBlink(Boolean privacyRapidBlink)
	{
		this.privacyRapidBlink = privacyRapidBlink;
	}

	public Boolean getIpbAuditEnable()
	{
		return ipbAuditEnable;
	}

	public void setIpbAuditEnable(Boolean ipbAuditEnable)
	{
		this.ipbAuditEnable = ipbAuditEnable;
	}

	public AllegionEngageWifiAlertEnable getWifiAlertEnable()
	{
		return wifiAlertEnable;
	}

	public void setWifiAlertEnable(AllegionEngageWifiAlertEnable wifiAlertEnable)
	{
		this.wifiAlertEnable = wifiAlertEnable;
	}

	public List<String> getWifiAlertSelection()
	{
		return wifiAlertSelection;
	}

	public void setWifiAlertSelection(List<String> wifiAlertSelection)
	{
		this.wifiAlertSelection = wifiAlertSelection;
	}

	public Integer getWifiDownloadRetryTimeInterval()
	{
		return wifiDownloadRetryTimeInterval;
	}

	public void setWifiDownloadRetryTimeInterval(Integer wifiDownloadRetryTimeInterval)
	{
		this.wifiDownloadRetryTimeInterval = wifiDownloadRetryTimeInterval;
	}

	public Integer getWifiDownloadRetryCount()
	{
		return wifiDownloadRetryCount;
	}

	public void setWifiDownloadRetryCount(Integer wifiDownloadRetryCount)
	{
		this.wifiDownloadRetryCount = wifiDownloadRetryCount;
	}

	public Boolean getDpsAuditsEnable()
	{
		return dpsAuditsEnable;
	}

	public void setDpsAuditsEnable(Boolean dpsAuditsEnable)
	{
		this.dpsAuditsEnable = dpsAuditsEnable;
	}

	public Boolean getBeeperEnable()
	{
		return beeperEnable;
	}

	public void setBeeperEnable(Boolean beeperEnable)
	{
		this.beeperEnable = beeperEnable;
	}

	public AllegionEngageReaderSensitivity getReaderSensitivity()
	{
		return readerSensitivity;
	}

	public void setReaderSensitivity(AllegionEngageReaderSensitivity readerSensitivity)
	{
		this.readerSensitivity = readerSensitivity;
	}

	public Boolean getProxConfigHID()
	{
		return proxConfigHID;
	}

	public void setProxConfigHID(Boolean proxConfigHID)
	{
		this.proxConfigHID = proxConfigHID;
	}

	public Boolean getProxConfigGECASI()
	{
		return proxConfigGECASI;
	}

	public void setProxConfigGECASI(Boolean proxConfigGECASI)
	{
		this.proxConfigGECASI = proxConfigGECASI;
	}

	public Boolean getProxConfigGE4001()
	{
		return proxConfigGE4001;
	}

	public void setProxConfigGE4001(Boolean proxConfigGE4001)
	{
		this.proxConfigGE4001 = proxConfigGE4001;
	}

	public Boolean getProxConfigGE4002()
	{
		return proxConfigGE4002;
	}

	public void setProxConfigGE4002(Boolean proxConfigGE4002)
	{
		this.proxConfigGE4002 = proxConfigGE4002;
	}

	public Boolean getProxConfigAWID()
	{
		return proxConfigAWID;
	}

	public void setProxConfigAWID(Boolean proxConfigAWID)
	{
		this.proxConfigAWID = proxConfigAWID;
	}

	public Boolean getUid14443()
	{
		return uid14443;
	}

	public void setUid14443(Boolean uid14443)
	{
		this.uid14443 = uid14443;
	}

	public Boolean getMifare14443()
	{
		return mifare14443;
	}

	public void setMifare14443(Boolean mifare14443)
	{
		this.mifare14443 = mifare14443;
	}

	public Boolean getMifarePlus14443()
	{
		return mifarePlus14443;
	}

	public void setMifarePlus14443(Boolean mifarePlus14443)
	{
		this.mifarePlus14443 = mifarePlus14443;
	}

	public Boolean getNoc14443()
	{
		return noc14443;
	}

	public void setNoc14443(Boolean noc14443)
	{
		this.noc14443 = noc14443;
	}

	public Boolean getIClass15693()
	{
		return iClass15693;
	}

	public void setIClass15693(Boolean iClass15693)
	{
		this.iClass15693 = iClass15693;
	}

	public Boolean getUid15693()
	{
		return uid15693;
	}

	public void setUid15693(Boolean uid15693)
	{
		this.uid15693 = uid15693;
	}

	public Boolean getIClassUID40B()
	{
		return iClassUID40B;
	}

	public void setIClassUID40B(Boolean iClassUID40B)
	{
		this.iClassUID40B = iClassUID40B;
	}

	public AllegionEngagePIVConfig getPivConfig()
	{
		return pivConfig;
	}

	public void setPivConfig(AllegionEngagePIVConfig pivConfig)
	{
		this.pivConfig = pivConfig;
	}

	public AllegionEngageIClassFormat getIClassFormat()
	{
		return iClassFormat;
	}

	public void setIClassFormat(AllegionEngageIClassFormat iClassFormat)
	{
		this.iClassFormat = iClassFormat;
	}

	public Boolean getIClassSecure()
	{
		return iClassSecure;
	}

	public void setIClassSecure(Boolean iClassSecure)
	{
		this.iClassSecure = iClassSecure;
	}

	public Boolean getMagTrack1()
	{
		return magTrack1;
	}

	public void setMagTrack1(Boolean magTrack1)
	{
		this.magTrack1 = magTrack1;
	}

	public Boolean getMagTrack2()
	{
		return magTrack2;
	}

	public void setMagTrack2(Boolean magTrack2)
	{
		this.magTrack2 = magTrack2;
	}

	public Boolean getMagTrack3()
	{
		return magTrack3;
	}

	public void setMagTrack3(Boolean magTrack3)
	{
		this.magTrack3 = magTrack3;
	}

	public Boolean getMagLowPowerEnable()
	{
		return magLowPowerEnable;
	}

	public void setMagLowPowerEnable(Boolean magLowPowerEnable)
	{
		this.magLowPowerEnable = magLowPowerEnable;
	}

	public Integer getBacklightTimeout()
	{
		return backlightTimeout;
	}

	public void setBacklightTimeout(Integer backlightTimeout)
	{
		this.backlightTimeout = backlightTimeout;
	}

	public AllegionEngageKeyboardOutputFormat getKeyboardOutputFormat()
	{
		return keyboardOutputFormat;
	}

	public void setKeyboardOutputFormat(AllegionEngageKeyboardOutputFormat keyboardOutputFormat)
	{
		this.keyboardOutputFormat = keyboardOutputFormat;
	}

	public Integer getKeypadFacilityCode()
	{
		return keypadFacilityCode;
	}

	public void setKeypadFacilityCode(Integer keypadFacilityCode)
	{
		this.keypadFacilityCode = keypadFacilityCode;
	}

	public Integer getKeypadBufferCache()
	{
		return keypadBufferCache;
	}

	public void setKeypadBufferCache(Integer keypadBufferCache)
	{
		this.keypadBufferCache = keypadBufferCache;
	}

	public Integer getKeystrokeTimeout()
	{
		return keystrokeTimeout;
	}

	public void setKeystrokeTimeout(Integer keystrokeTimeout)
	{
		this.keystrokeTimeout = keystrokeTimeout;
	}

	public Integer getPinLength()
	{
		return pinLength;
	}

	public void setPinLength(Integer pinLength)
	{
		this.pinLength = pinLength;
	}

	public Boolean getPinEnable()
	{
		return pinEnable;
	}

	public void setPinEnable(Boolean pinEnable)
	{
		this.pinEnable = pinEnable;
	}

	public AllegionEngageCommFailSafeMode getGatewayCommFailSafeMode()
	{
		return gatewayCommFailSafeMode;
	}

	public void setGatewayCommFailSafeMode(AllegionEngageCommFailSafeMode gatewayCommFailSafeMode)
	{
		this.gatewayCommFailSafeMode = gatewayCommFailSafeMode;
	}

	public Boolean getInvalidCardPresentedAudit()
	{
		return invalidCardPresentedAudit;
	}

	public void setInvalidCardPresentedAudit(Boolean invalidCardPresentedAudit)
	{
		this.invalidCardPresentedAudit = invalidCardPresentedAudit;
	}

	public AllegionEngageWiFiSettings getWifiSettings()
	{
		return wifiSettings;
	}

	public void setWifiSettings(AllegionEngageWiFiSettings wifiSettings)
	{
		this.wifiSettings = wifiSettings;
	}

	public Integer getDbDownloadIntervalHours()
	{
		return dbDownloadIntervalHours;
	}

	public void setDbDownloadIntervalHours(Integer dbDownloadIntervalHours)
	{
		this.dbDownloadIntervalHours = dbDownloadIntervalHours;
	}

	public Time getDbDownloadIntervalAlignment()
	{
		return dbDownloadIntervalAlignment;
	}

	public void setDbDownloadIntervalAlignment(Time dbDownloadIntervalAlignment)
	{
		this.dbDownloadIntervalAlignment = dbDownloadIntervalAlignment;
	}
}
