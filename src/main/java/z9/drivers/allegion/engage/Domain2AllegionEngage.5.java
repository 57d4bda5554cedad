package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.util.ArrayList;

import z9.brand.allegion.AllegionEngageConfigExclusions;
import z9.drivers.allegion.engage.json.Config;
import z9.drivers.allegion.engage.json.EdgeDeviceParametersConfig;
import z9.drivers.allegion.engage.json.LockParameters;
import z9.drivers.allegion.engage.json.ReaderParameters;
import z9.drivers.allegion.engage.json.enums.BatteryFailState;
import z9.drivers.allegion.engage.json.enums.ConfigType;
import z9.drivers.allegion.engage.json.enums.IClassFormat;
import z9.drivers.allegion.engage.json.enums.PIVConfig;
import z9.drivers.allegion.engage.json.enums.ReaderSensitivity;
import z9.drivers.allegion.engage.json.enums.WifiAlertEnable;
import z9.obfuscation.Obfuscate;
import z9.om.dev.DevMod;

@Obfuscate
public class Domain2AllegionEngage {

    static final String NO_DST_START_END = null;

    public static Config defaultConfig(@CheckForNull final DevMod devMod) {
		Config result = new Config();
		{
			result.type =                           ConfigType.STOREROOM;
			result.relock =                         3;
			result.centralDecisionModeTimeout =     null;
			result.credentialSectorNum =            null;
			result.jaguarSectors =                  null;
			result.lockId =                         null;
			result.doorPropDelay =                  20;
			result.doorPropDelayEnable =            true;
			result.adaDelay =                       30;
			result.firstManIn =                     false;
			result.dogOnNextExitEnable =            false;
			result.batteryFailState =               BatteryFailState.SECURE;
			result.blinkInteriorLedWhenLocked =     false;
			result.privacyRapidBlink =              false;
			result.ipbAuditEnable =                 true;
			result.dstEnable =                      false;
			result.dstStart =                       NO_DST_START_END;
			result.dstEnd =                         NO_DST_START_END;
			result.wifiAlertEnable =                WifiAlertEnable.LIMIT_IMMEDIATE_ALERT;
			result.wifiAlertSelection =             new ArrayList<String>();
            {
	            result.wifiAlertSelection.add("0x0713");
	            result.wifiAlertSelection.add("0x0700");
	            result.wifiAlertSelection.add("0x0702");
	            result.wifiAlertSelection.add("0x0703");
	            result.wifiAlertSelection.add("0x0100");
	            result.wifiAlertSelection.add("0x0101");
	            result.wifiAlertSelection.add("0x0604");
            }
            result.wifiDownloadRetryTimeInterval =  15;
            result.wifiDownloadRetryCount =         96;
            result.dpsAuditsEnable =                true;
            result.beeperEnable =                   true;
            result.readerSensitivity =              ReaderSensitivity.NORMAL;
            result.proxConfigHID =                  true;
            result.proxConfigGECASI =               false;
            result.proxConfigGE4001 =               false;
            result.proxConfigGE4002 =               false;
            result.proxConfigAWID =                 false;
            result.uid14443 =                       false;
            result.mifare14443 =                    true;
            result.mifarePlus14443 =                true;
            result.noc14443 =                       true;
            result.iClass15693 =                    true;
            result.uid15693 =                       true;
            result.iClassUID40b =                   true;
            result.pivConfig =                      PIVConfig.DISABLED;
            result.iClassFormat =                   IClassFormat.DISABLED;
            result.iClassSecure =                   null;
            result.magTrack1 =                      null;
            result.magTrack2 =                      null;
            result.magTrack3 =                      null;
            result.magLowPowerEnable =              null;
            result.backlightTimeout =               null;
            result.keyboardOutputFormat =           null;
            result.keypadFacilityCode =             null;
            result.keypadBufferCache =              null;
            result.keystrokeTimeout =               null;
            result.pinLength =                      null;
            result.pinEnable =                      null;
            result.immediateRelockEnable =          false;
            result.gatewayCommFailSafeMode =        null;
            result.invalidCardPresentedAudit =      true;
		}
		return result;
	}
	
	static void applyDefaults(@NonNull final Config o, @CheckForNull final Config defaults) {
		if (defaults == null) return;
		if (o.type == null) o.type = defaults.type;
		if (o.relock == null) o.relock = defaults.relock;
		if (o.centralDecisionModeTimeout == null) o.centralDecisionModeTimeout = defaults.centralDecisionModeTimeout;
		if (o.credentialSectorNum == null) o.credentialSectorNum = defaults.credentialSectorNum;
		if (o.jaguarSectors == null) o.jaguarSectors = defaults.jaguarSectors;
		if (o.lockId == null) o.lockId = defaults.lockId;
		if (o.groupIds == null && defaults.groupIds != null) {
			o.groupIds = new ArrayList<>();
			o.groupIds.addAll(defaults.groupIds);
		}
		if (o.doorPropDelay == null) o.doorPropDelay = defaults.doorPropDelay;
		if (o.doorPropDelayEnable == null) o.doorPropDelayEnable = defaults.doorPropDelayEnable;
		if (o.adaDelay == null) o.adaDelay = defaults.adaDelay;
		if (o.firstManIn == null) o.firstManIn = defaults.firstManIn;
		if (o.dogOnNextExitEnable == null) o.dogOnNextExitEnable = defaults.dogOnNextExitEnable;
		if (o.batteryFailState == null) o.batteryFailState = defaults.batteryFailState;
		if (o.blinkInteriorLedWhenLocked == null) o.blinkInteriorLedWhenLocked = defaults.blinkInteriorLedWhenLocked;
		if (o.privacyRapidBlink == null) o.privacyRapidBlink = defaults.privacyRapidBlink;
		if (o.ipbAuditEnable == null) o.ipbAuditEnable = defaults.ipbAuditEnable;
		if (o.dstEnable == null) o.dstEnable = defaults.dstEnable;
		if (o.dstStart == null) o.dstStart = defaults.dstStart;
		if (o.dstEnd == null) o.dstEnd = defaults.dstEnd;
		if (o.wifiAlertEnable == null) {
			o.wifiAlertEnable = defaults.wifiAlertEnable;
			if (defaults.wifiAlertSelection != null) {
				o.wifiAlertSelection = new ArrayList<>();
				o.wifiAlertSelection.addAll(defaults.wifiAlertSelection);
			}
			else {
			    o.wifiAlertSelection = null;
			}
		}
		if (o.wifiDownloadRetryTimeInterval == null) o.wifiDownloadRetryTimeInterval = defaults.wifiDownloadRetryTimeInterval;
		if (o.wifiDownloadRetryCount == null) o.wifiDownloadRetryCount = defaults.wifiDownloadRetryCount;
		if (o.dpsAuditsEnable == null) o.dpsAuditsEnable = defaults.dpsAuditsEnable;
		if (o.beeperEnable == null) o.beeperEnable = defaults.beeperEnable;
		if (o.readerSensitivity == null) o.readerSensitivity = defaults.readerSensitivity;
		if (o.proxConfigHID == null) o.proxConfigHID = defaults.proxConfigHID;
		if (o.proxConfigGECASI == null) o.proxConfigGECASI = defaults.proxConfigGECASI;
		if (o.proxConfigGE4001 == null) o.proxConfigGE4001 = defaults.proxConfigGE4001;
		if (o.proxConfigGE4002 == null) o.proxConfigGE4002 = defaults.proxConfigGE4002;
		if (o.proxConfigAWID == null) o.proxConfigAWID = defaults.proxConfigAWID;
		if (o.uid14443 == null) o.uid14443 = defaults.uid14443;
		if (o.mifare14443 == null) o.mifare14443 = defaults.mifare14443;
		if (o.mifarePlus14443 == null) o.mifarePlus14443 = defaults.mifarePlus14443;
		if (o.noc14443 == null) o.noc14443 = defaults.noc14443;
		if (o.iClass15693 == null) o.iClass15693 = defaults.iClass15693;
		if (o.uid15693 == null) o.uid15693 = defaults.uid15693;
		if (o.iClassUID40b == null) o.iClassUID40b = defaults.iClassUID40b;
		if (o.pivConfig == null) o.pivConfig = defaults.pivConfig;
		if (o.iClassFormat == null) o.iClassFormat = defaults.iClassFormat;
		if (o.iClassSecure == null) o.iClassSecure = defaults.iClassSecure;
		if (o.magTrack1 == null) o.magTrack1 = defaults.magTrack1;
		if (o.magTrack2 == null) o.magTrack2 = defaults.magTrack2;
		if (o.magTrack3 == null) o.magTrack3 = defaults.magTrack3;
		if (o.magLowPowerEnable == null) o.magLowPowerEnable = defaults.magLowPowerEnable;
		if (o.backlightTimeout == null) o.backlightTimeout = defaults.backlightTimeout;
		if (o.keyboardOutputFormat == null) o.keyboardOutputFormat = defaults.keyboardOutputFormat;
		if (o.keypadFacilityCode == null) o.keypadFacilityCode = defaults.keypadFacilityCode;
		if (o.keypadBufferCache == null) o.keypadBufferCache = defaults.keypadBufferCache;
		if (o.keystrokeTimeout == null) o.keystrokeTimeout = defaults.keystrokeTimeout;
		if (o.pinLength == null) o.pinLength = defaults.pinLength;
		if (o.pinEnable == null) o.pinEnable = defaults.pinEnable;
		if (o.immediateRelockEnable == null) o.immediateRelockEnable = defaults.immediateRelockEnable;
		if (o.gatewayCommFailSafeMode == null) o.gatewayCommFailSafeMode = defaults.gatewayCommFailSafeMode;
		if (o.invalidCardPresentedAudit == null) o.invalidCardPresentedAudit = defaults.invalidCardPresentedAudit;
	}
	
	static void applyDefaults(@NonNull final Config o, @CheckForNull final EdgeDeviceParametersConfig defaults) {
		if (defaults == null) return;
		final LockParameters defaultLockParameters = defaults.lockParameters;
		final ReaderParameters defaultReaderParameters = defaults.readerParameters;
        if (defaultLockParameters != null) {
            if (o.type == null) o.type = defaultLockParameters.type;
            if (o.relock == null) o.relock = defaultLockParameters.relock;
        }
        if (defaultLockParameters != null) {
            if (o.lockId == null) o.lockId = defaultLockParameters.lockId;
        }
        if (defaultLockParameters != null) {
            if (o.doorPropDelay == null) o.doorPropDelay = defaultLockParameters.doorPropDelay;
            if (o.doorPropDelayEnable == null) o.doorPropDelayEnable = defaultLockParameters.doorPropDelayEnable;
            if (o.adaDelay == null) o.adaDelay = defaultLockParameters.adaDelay;
            if (o.firstManIn == null) o.firstManIn = defaultLockParameters.firstManIn;
            if (o.dogOnNextExitEnable == null) o.dogOnNextExitEnable = defaultLockParameters.dogOnNextExitEnable;
            if (o.batteryFailState == null) o.batteryFailState = defaultLockParameters.batteryFailState;
            if (o.blinkInteriorLedWhenLocked == null) o.blinkInteriorLedWhenLocked = defaultLockParameters.blinkInteriorLedWhenLocked;
            if (o.privacyRapidBlink == null) o.privacyRapidBlink = defaultLockParameters.privacyRapidBlink;
            if (o.ipbAuditEnable == null) o.ipbAuditEnable = defaultLockParameters.ipbAuditEnable;
            if (o.dstEnable == null) o.dstEnable = defaultLockParameters.dstEnable;
            if (o.dstStart == null) o.dstStart = defaultLockParameters.dstStart == null ? null : defaultLockParameters.dstStart.toUpperCase();
            if (o.dstEnd == null) o.dstEnd = defaultLockParameters.dstEnd == null ? null : defaultLockParameters.dstEnd.toUpperCase();
            if (o.dpsAuditsEnable == null) o.dpsAuditsEnable = defaultLockParameters.dpsAuditsEnable;
        }
        if (defaultReaderParameters != null) {
            if (o.beeperEnable == null) o.beeperEnable = defaultReaderParameters.beeperEnable;
            if (o.readerSensitivity == null) o.readerSensitivity = defaultReaderParameters.readerSensitivity;
            if (o.proxConfigHID == null) o.proxConfigHID = defaultReaderParameters.proxConfigHID;
            if (o.proxConfigGECASI == null) o.proxConfigGECASI = defaultReaderParameters.proxConfigGECASI;
            if (o.proxConfigGE4001 == null) o.proxConfigGE4001 = defaultReaderParameters.proxConfigGE4001;
            if (o.proxConfigGE4002 == null) o.proxConfigGE4002 = defaultReaderParameters.proxConfigGE4002;
            if (o.proxConfigAWID == null) o.proxConfigAWID = defaultReaderParameters.proxConfigAWID;
            if (o.uid14443 == null) o.uid14443 = defaultReaderParameters.uid14443;
            if (o.mifare14443 == null) o.mifare14443 = defaultReaderParameters.mifare14443;
            if (o.mifarePlus14443 == null) o.mifarePlus14443 = defaultReaderParameters.mifarePlus14443;
            if (o.noc14443 == null) o.noc14443 = defaultReaderParameters.noc14443;
            if (o.iClass15693 == null) o.iClass15693 = defaultReaderParameters.iClass15693;
            if (o.uid15693 == null) o.uid15693 = defaultReaderParameters.uid15693;
            if (o.iClassUID40b == null) o.iClassUID40b = defaultReaderParameters.iClassUID40b;
            if (o.pivConfig == null) o.pivConfig = defaultReaderParameters.pivConfig;
            if (o.iClassFormat == null) o.iClassFormat = defaultReaderParameters.iClassFormat;
            if (o.iClassSecure == null) o.iClassSecure = defaultReaderParameters.iClassSecure;
            if (o.magTrack1 == null) o.magTrack1 = defaultReaderParameters.magTrack1;
            if (o.magTrack2 == null) o.magTrack2 = defaultReaderParameters.magTrack2;
            if (o.magTrack3 == null) o.magTrack3 = defaultReaderParameters.magTrack3;
            if (o.magLowPowerEnable == null) o.magLowPowerEnable = defaultReaderParameters.magLowPowerEnable;
            if (o.backlightTimeout == null) o.backlightTimeout = defaultReaderParameters.backlightTimeout;
            if (o.keyboardOutputFormat == null) o.keyboardOutputFormat = defaultReaderParameters.keyboardOutputFormat;
            if (o.keypadFacilityCode == null) o.keypadFacilityCode = defaultReaderParameters.keypadFacilityCode;
            if (o.keypadBufferCache == null) o.keypadBufferCache = defaultReaderParameters.keypadBufferCache;
            if (o.keystrokeTimeout == null) o.keystrokeTimeout = defaultReaderParameters.keystrokeTimeout;
        }
        if (defaultLockParameters != null) {
            if (o.pinLength == null) o.pinLength = defaultLockParameters.pinLength;
            if (o.pinEnable == null) o.pinEnable = defaultLockParameters.pinEnable;
            if (o.immediateRelockEnable == null) o.immediateRelockEnable = defaultLockParameters.immediateRelockEnable;
            if (o.gatewayCommFailSafeMode == null) o.gatewayCommFailSafeMode = defaultLockParameters.gatewayCommFailSafeMode;
            if (o.invalidCardPresentedAudit == null) o.invalidCardPresentedAudit = defaultLockParameters.invalidCardPresentedAudit;
        }
	}
	
	static void applyExclusions(@NonNull final Config o, @NonNull final AllegionEngageConfigExclusions e) {
		if (e.type) o.type = null;
		if (e.relock) o.relock = null;
		if (e.centralDecisionModeTimeout) o.centralDecisionModeTimeout = null;
		if (e.credentialSectorNum) o.credentialSectorNum = null;
		if (e.jaguarSectors) o.jaguarSectors = null;
		if (e.lockId) o.lockId = null;
		if (e.groupIds) o.groupIds = null;
		if (e.doorPropDelay) o.doorPropDelay = null;
		if (e.doorPropDelayEnable) o.doorPropDelayEnable = null;
		if (e.adaDelay) o.adaDelay = null;
		if (e.firstManIn) o.firstManIn = null;
		if (e.dogOnNextExitEnable) o.dogOnNextExitEnable = null;
		if (e.batteryFailState) o.batteryFailState = null;
		if (e.blinkInteriorLedWhenLocked) o.blinkInteriorLedWhenLocked = null;
		if (e.privacyRapidBlink) o.privacyRapidBlink = null;
		if (e.ipbAuditEnable) o.ipbAuditEnable = null;
		if (e.dstEnable) o.dstEnable = null;
		if (e.dstStart) o.dstStart = null;
		if (e.dstEnd) o.dstEnd = null;
		if (e.wifiAlertEnable) o.wifiAlertEnable = null;
		if (e.wifiAlertSelection) o.wifiAlertSelection = null;
		if (e.wifiDownloadRetryTimeInterval) o.wifiDownloadRetryTimeInterval = null;
		if (e.wifiDownloadRetryCount) o.wifiDownloadRetryCount = null;
		if (e.dpsAuditsEnable) o.dpsAuditsEnable = null;
		if (e.beeperEnable) o.beeperEnable = null;
		if (e.readerSensitivity) o.readerSensitivity = null;
		if (e.proxConfigHID) o.proxConfigHID = null;
		if (e.proxConfigGECASI) o.proxConfigGECASI = null;
		if (e.proxConfigGE4001) o.proxConfigGE4001 = null;
		if (e.proxConfigGE4002) o.proxConfigGE4002 = null;
		if (e.proxConfigAWID) o.proxConfigAWID = null;
		if (e.uid14443) o.uid14443 = null;
		if (e.mifare14443) o.mifare14443 = null;
		if (e.mifarePlus14443) o.mifarePlus14443 = null;
		if (e.noc14443) o.noc14443 = null;
		if (e.iClass15693) o.iClass15693 = null;
		if (e.uid15693) o.uid15693 = null;
		if (e.iClassUID40b) o.iClassUID40b = null;
		if (e.pivConfig) o.pivConfig = null;
		if (e.iClassFormat) o.iClassFormat = null;
		if (e.iClassSecure) o.iClassSecure = null;
		if (e.magTrack1) o.magTrack1 = null;
		if (e.magTrack2) o.magTrack2 = null;
		if (e.magTrack3) o.magTrack3 = null;
		if (e.magLowPowerEnable) o.magLowPowerEnable = null;
		if (e.backlightTimeout) o.backlightTimeout = null;
		if (e.keyboardOutputFormat) o.keyboardOutputFormat = null;
		if (e.keypadFacilityCode) o.keypadFacilityCode = null;
		if (e.keypadBufferCache) o.keypadBufferCache = null;
		if (e.keystrokeTimeout) o.keystrokeTimeout = null;
		if (e.pinLength) o.pinLength = null;
		if (e.pinEnable) o.pinEnable = null;
		if (e.immediateRelockEnable) o.immediateRelockEnable = null;
		if (e.gatewayCommFailSafeMode) o.gatewayCommFailSafeMode = null;
		if (e.invalidCardPresentedAudit) o.invalidCardPresentedAudit = null;
	}
}
