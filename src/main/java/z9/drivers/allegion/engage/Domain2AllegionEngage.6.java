package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.NonNull;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import z9.drivers.allegion.engage.json.Config;
import z9.drivers.allegion.engage.json.enums.IClassFormat;
import z9.drivers.allegion.engage.json.enums.WifiAlertEnable;
import z9.obfuscation.Obfuscate;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;

@Obfuscate
public class Domain2AllegionEngage {
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(Domain2AllegionEngage.class,
            "z9.drivers.allegion.engage", "Domain2AllegionEngage");

    static class AllegionEngageDstTransitionRules {
        public Boolean dstEnable; // whether daylight saving time is applied
        public String dstStart;   // start of daylight saving time
        public String dstEnd;     // end of daylight saving time
    }

    public static boolean equivalent(@NonNull Config a, @NonNull Config b) {
        if (!NullSafe.equals(a.type, b.type))                                                         { return false; }
        if (!NullSafe.equals(a.relock, b.relock))                                                     { return false; }
        if (!NullSafe.equals(a.centralDecisionModeTimeout, b.centralDecisionModeTimeout))             { return false; }
        if (!NullSafe.equals(a.credentialSectorNum, b.credentialSectorNum))                           { return false; }
        if (!NullSafe.equals(a.jaguarSectors, b.jaguarSectors))                                       { return false; }
        if (!NullSafe.equals(a.lockId, b.lockId))                                                     { return false; }
        if (!NullSafe.contentsEqual(a.groupIds, b.groupIds))                                          { return false; }
        if (!NullSafe.equals(a.doorPropDelay, b.doorPropDelay))                                       { return false; }
        if (!NullSafe.equals(a.doorPropDelayEnable, b.doorPropDelayEnable))                           { return false; }
        if (!NullSafe.equals(a.adaDelay, b.adaDelay))                                                 { return false; }
        if (!NullSafe.equals(a.firstManIn, b.firstManIn))                                             { return false; }
        if (!NullSafe.equals(a.dogOnNextExitEnable, b.dogOnNextExitEnable))                           { return false; }
        if (!NullSafe.equals(a.batteryFailState, b.batteryFailState))                                 { return false; }
        if (!NullSafe.equals(a.blinkInteriorLedWhenLocked, b.blinkInteriorLedWhenLocked))             { return false; }
        if (!NullSafe.equals(a.privacyRapidBlink, b.privacyRapidBlink))                               { return false; }
        if (!NullSafe.equals(a.ipbAuditEnable, b.ipbAuditEnable))                                     { return false; }
        if (!NullSafe.equals(a.dstEnable, b.dstEnable))                                               { return false; }
        if (!NullSafe.equalsIgnoreCase(a.dstStart, b.dstStart))                                       { return false; }
        if (!NullSafe.equalsIgnoreCase(a.dstEnd, b.dstEnd))                                           { return false; }
        if (!NullSafe.equals(a.wifiAlertEnable, b.wifiAlertEnable))                                   { return false; }
        if (!NullSafe.contentsEqual(a.wifiAlertSelection, b.wifiAlertSelection))                      { return false; }
        if (!NullSafe.equals(a.wifiDownloadRetryTimeInterval, b.wifiDownloadRetryTimeInterval))       { return false; }
        if (!NullSafe.equals(a.wifiDownloadRetryCount, b.wifiDownloadRetryCount))                     { return false; }
        if (!NullSafe.equals(a.dpsAuditsEnable, b.dpsAuditsEnable))                                   { return false; }
        if (!NullSafe.equals(a.beeperEnable, b.beeperEnable))                                         { return false; }
        if (!NullSafe.equals(a.readerSensitivity, b.readerSensitivity))                               { return false; }
        if (!NullSafe.equals(a.proxConfigHID, b.proxConfigHID))                                       { return false; }
        if (!NullSafe.equals(a.proxConfigGECASI, b.proxConfigGECASI))                                 { return false; }
        if (!NullSafe.equals(a.proxConfigGE4001, b.proxConfigGE4001))                                 { return false; }
        if (!NullSafe.equals(a.proxConfigGE4002, b.proxConfigGE4002))                                 { return false; }
        if (!NullSafe.equals(a.proxConfigAWID, b.proxConfigAWID))                                     { return false; }
        if (!NullSafe.equals(a.uid14443, b.uid14443))                                                 { return false; }
        if (!NullSafe.equals(a.mifare14443, b.mifare14443))                                           { return false; }
        if (!NullSafe.equals(a.mifarePlus14443, b.mifarePlus14443))                                   { return false; }
        if (!NullSafe.equals(a.noc14443, b.noc14443))                                                 { return false; }
        if (!NullSafe.equals(a.iClass15693, b.iClass15693))                                           { return false; }
        if (!NullSafe.equals(a.uid15693, b.uid15693))                                                 { return false; }
        if (!NullSafe.equals(a.iClassUID40b, b.iClassUID40b))                                         { return false; }
        if (!NullSafe.equals(a.pivConfig, b.pivConfig))                                               { return false; }
        if (!NullSafe.equals(a.iClassFormat, b.iClassFormat))                                         { return false; }
        if (!NullSafe.equals(a.iClassSecure, b.iClassSecure))                                         { return false; }
        if (!NullSafe.equals(a.magTrack1, b.magTrack1))                                               { return false; }
        if (!NullSafe.equals(a.magTrack2, b.magTrack2))                                               { return false; }
        if (!NullSafe.equals(a.magTrack3, b.magTrack3))                                               { return false; }
        if (!NullSafe.equals(a.magLowPowerEnable, b.magLowPowerEnable))                               { return false; }
        if (!NullSafe.equals(a.backlightTimeout, b.backlightTimeout))                                 { return false; }
        if (!NullSafe.equals(a.keyboardOutputFormat, b.keyboardOutputFormat))                         { return false; }
        if (!NullSafe.equals(a.keypadFacilityCode, b.keypadFacilityCode))                             { return false; }
        if (!NullSafe.equals(a.keypadBufferCache, b.keypadBufferCache))                               { return false; }
        if (!NullSafe.equals(a.keystrokeTimeout, b.keystrokeTimeout))                                 { return false; }
        if (!NullSafe.equals(a.pinLength, b.pinLength))                                               { return false; }
        if (!NullSafe.equals(a.pinEnable, b.pinEnable))                                               { return false; }
        if (!NullSafe.equals(a.immediateRelockEnable, b.immediateRelockEnable))                       { return false; }
        if (!NullSafe.equals(a.gatewayCommFailSafeMode, b.gatewayCommFailSafeMode))                   { return false; }
        if (!NullSafe.equals(a.invalidCardPresentedAudit, b.invalidCardPresentedAudit))               { return false; }
        return true;
    }

    public static String diff(@NonNull Config a, @NonNull Config b) {
        String s = "";
        if (!NullSafe.equals(a.type, b.type))                                                         { s += "type: " + a.type + " " + b.type + "; "; }
        if (!NullSafe.equals(a.relock, b.relock))                                                     { s += "relock: " + a.relock + " " + b.relock + "; "; }
        if (!NullSafe.equals(a.centralDecisionModeTimeout, b.centralDecisionModeTimeout))             { s += "centralDecisionModeTimeout: " + a.centralDecisionModeTimeout + " " + b.centralDecisionModeTimeout + "; "; }
        if (!NullSafe.equals(a.credentialSectorNum, b.credentialSectorNum))                           { s += "credentialSectorNum: " + a.credentialSectorNum + " " + b.credentialSectorNum + "; "; }
        if (!NullSafe.equals(a.jaguarSectors, b.jaguarSectors))                                       { s += "jaguarSectors: " + a.jaguarSectors + " " + b.jaguarSectors + "; "; }
        if (!NullSafe.equals(a.lockId, b.lockId))                                                     { s += "lockId: " + a.lockId + " " + b.lockId + "; "; }
        if (!NullSafe.contentsEqual(a.groupIds, b.groupIds))                                          { s += "groupIds: " + a.groupIds + " " + b.groupIds + "; "; }
        if (!NullSafe.equals(a.doorPropDelay, b.doorPropDelay))                                       { s += "doorPropDelay: " + a.doorPropDelay + " " + b.doorPropDelay + "; "; }
        if (!NullSafe.equals(a.doorPropDelayEnable, b.doorPropDelayEnable))                           { s += "doorPropDelayEnable: " + a.doorPropDelayEnable + " " + b.doorPropDelayEnable + "; "; }
        if (!NullSafe.equals(a.adaDelay, b.adaDelay))                                                 { s += "adaDelay: " + a.adaDelay + " " + b.adaDelay + "; "; }
        if (!NullSafe.equals(a.firstManIn, b.firstManIn))                                             { s += "firstManIn: " + a.firstManIn + " " + b.firstManIn + "; "; }
        if (!NullSafe.equals(a.dogOnNextExitEnable, b.dogOnNextExitEnable))                           { s += "dogOnNextExitEnable: " + a.dogOnNextExitEnable + " " + b.dogOnNextExitEnable + "; "; }
        if (!NullSafe.equals(a.batteryFailState, b.batteryFailState))                                 { s += "batteryFailState: " + a.batteryFailState + " " + b.batteryFailState + "; "; }
        if (!NullSafe.equals(a.blinkInteriorLedWhenLocked, b.blinkInteriorLedWhenLocked))             { s += "blinkInteriorLedWhenLocked: " + a.blinkInteriorLedWhenLocked + " " + b.blinkInteriorLedWhenLocked + "; "; }
        if (!NullSafe.equals(a.privacyRapidBlink, b.privacyRapidBlink))                               { s += "privacyRapidBlink: " + a.privacyRapidBlink + " " + b.privacyRapidBlink + "; "; }
        if (!NullSafe.equals(a.ipbAuditEnable, b.ipbAuditEnable))                                     { s += "ipbAuditEnable: " + a.ipbAuditEnable + " " + b.ipbAuditEnable + "; "; }
        if (!NullSafe.equals(a.dstEnable, b.dstEnable))                                               { s += "dstEnable: " + a.dstEnable + " " + b.dstEnable + "; "; }
        if (!NullSafe.equalsIgnoreCase(a.dstStart, b.dstStart))                                       { s += "dstStart: " + a.dstStart + " " + b.dstStart + "; "; }
        if (!NullSafe.equalsIgnoreCase(a.dstEnd, b.dstEnd))                                           { s += "dstEnd: " + a.dstEnd + " " + b.dstEnd + "; "; }
        if (!NullSafe.equals(a.wifiAlertEnable, b.wifiAlertEnable))                                   { s += "wifiAlertEnable: " + a.wifiAlertEnable + " " + b.wifiAlertEnable + "; ";}
        if (!NullSafe.contentsEqual(a.wifiAlertSelection, b.wifiAlertSelection))                      { s += "wifiAlertSelection: " + a.wifiAlertSelection + " " + b.wifiAlertSelection + "; ";}
        if (!NullSafe.equals(a.wifiDownloadRetryTimeInterval, b.wifiDownloadRetryTimeInterval))       { s += "wifiDownloadRetryTimeInterval: " + a.wifiDownloadRetryTimeInterval + " " + b.wifiDownloadRetryTimeInterval + "; ";}
        if (!NullSafe.equals(a.wifiDownloadRetryCount, b.wifiDownloadRetryCount))                     { s += "wifiDownloadRetryCount: " + a.wifiDownloadRetryCount + " " + b.wifiDownloadRetryCount + "; ";}
        if (!NullSafe.equals(a.dpsAuditsEnable, b.dpsAuditsEnable))                                   { s += "dpsAuditsEnable: " + a.dpsAuditsEnable + " " + b.dpsAuditsEnable + "; "; }
        if (!NullSafe.equals(a.beeperEnable, b.beeperEnable))                                         { s += "beeperEnable: " + a.beeperEnable + " " + b.beeperEnable + "; "; }
        if (!NullSafe.equals(a.readerSensitivity, b.readerSensitivity))                               { s += "readerSensitivity: " + a.readerSensitivity + " " + b.readerSensitivity + "; "; }
        if (!NullSafe.equals(a.proxConfigHID, b.proxConfigHID))                                       { s += "proxConfigHID: " + a.proxConfigHID + " " + b.proxConfigHID + "; "; }
        if (!NullSafe.equals(a.proxConfigGECASI, b.proxConfigGECASI))                                 { s += "proxConfigGECASI: " + a.proxConfigGECASI + " " + b.proxConfigGECASI + "; "; }
        if (!NullSafe.equals(a.proxConfigGE4001, b.proxConfigGE4001))                                 { s += "proxConfigGE4001: " + a.proxConfigGE4001 + " " + b.proxConfigGE4001 + "; "; }
        if (!NullSafe.equals(a.proxConfigGE4002, b.proxConfigGE4002))                                 { s += "proxConfigGE4002: " + a.proxConfigGE4002 + " " + b.proxConfigGE4002 + "; "; }
        if (!NullSafe.equals(a.proxConfigAWID, b.proxConfigAWID))                                     { s += "proxConfigAWID: " + a.proxConfigAWID + " " + b.proxConfigAWID + "; "; }
        if (!NullSafe.equals(a.uid14443, b.uid14443))                                                 { s += "uid14443: " + a.uid14443 + " " + b.uid14443 + "; "; }
        if (!NullSafe.equals(a.mifare14443, b.mifare14443))                                           { s += "mifare14443: " + a.mifare14443 + " " + b.mifare14443 + "; "; }
        if (!NullSafe.equals(a.mifarePlus14443, b.mifarePlus14443))                                   { s += "mifarePlus14443: " + a.mifarePlus14443 + " " + b.mifarePlus14443 + "; "; }
        if (!NullSafe.equals(a.noc14443, b.noc14443))                                                 { s += "noc14443: " + a.noc14443 + " " + b.noc14443 + "; "; }
        if (!NullSafe.equals(a.iClass15693, b.iClass15693))                                           { s += "iClass15693: " + a.iClass15693 + " " + b.iClass15693 + "; "; }
        if (!NullSafe.equals(a.uid15693, b.uid15693))                                                 { s += "uid15693: " + a.uid15693 + " " + b.uid15693 + "; "; }
        if (!NullSafe.equals(a.iClassUID40b, b.iClassUID40b))                                         { s += "iClassUID40b: " + a.iClassUID40b + " " + b.iClassUID40b + "; "; }
        if (!NullSafe.equals(a.pivConfig, b.pivConfig))                                               { s += "pivConfig: " + a.pivConfig + " " + b.pivConfig + "; "; }
        if (!NullSafe.equals(a.iClassFormat, b.iClassFormat))                                         { s += "iClassFormat: " + a.iClassFormat + " " + b.iClassFormat + "; "; }
        if (!NullSafe.equals(a.iClassSecure, b.iClassSecure))                                         { s += "iClassSecure: " + a.iClassSecure + " " + b.iClassSecure + "; "; }
        if (!NullSafe.equals(a.magTrack1, b.magTrack1))                                               { s += "magTrack1: " + a.magTrack1 + " " + b.magTrack1 + "; "; }
        if (!NullSafe.equals(a.magTrack2, b.magTrack2))                                               { s += "magTrack2: " + a.magTrack2 + " " + b.magTrack2 + "; "; }
        if (!NullSafe.equals(a.magTrack3, b.magTrack3))                                               { s += "magTrack3: " + a.magTrack3 + " " + b.magTrack3 + "; "; }
        if (!NullSafe.equals(a.magLowPowerEnable, b.magLowPowerEnable))                               { s += "magLowPowerEnable: " + a.magLowPowerEnable + " " + b.magLowPowerEnable + "; "; }
        if (!NullSafe.equals(a.backlightTimeout, b.backlightTimeout))                                 { s += "backlightTimeout: " + a.backlightTimeout + " " + b.backlightTimeout + "; "; }
        if (!NullSafe.equals(a.keyboardOutputFormat, b.keyboardOutputFormat))                         { s += "keyboardOutputFormat: " + a.keyboardOutputFormat + " " + b.keyboardOutputFormat + "; "; }
        if (!NullSafe.equals(a.keypadFacilityCode, b.keypadFacilityCode))                             { s += "keypadFacilityCode: " + a.keypadFacilityCode + " " + b.keypadFacilityCode + "; "; }
        if (!NullSafe.equals(a.keypadBufferCache, b.keypadBufferCache))                               { s += "keypadBufferCache: " + a.keypadBufferCache + " " + b.keypadBufferCache + "; "; }
        if (!NullSafe.equals(a.keystrokeTimeout, b.keystrokeTimeout))                                 { s += "keystrokeTimeout: " + a.keystrokeTimeout + " " + b.keystrokeTimeout + "; "; }
        if (!NullSafe.equals(a.pinLength, b.pinLength))                                               { s += "pinLength: " + a.pinLength + " " + b.pinLength + "; "; }
        if (!NullSafe.equals(a.pinEnable, b.pinEnable))                                               { s += "pinEnable: " + a.pinEnable + " " + b.pinEnable + "; "; }
        if (!NullSafe.equals(a.immediateRelockEnable, b.immediateRelockEnable))                       { s += "immediateRelockEnable: " + a.immediateRelockEnable + " " + b.immediateRelockEnable + "; "; }
        if (!NullSafe.equals(a.gatewayCommFailSafeMode, b.gatewayCommFailSafeMode))                   { s += "gatewayCommFailSafeMode: " + a.gatewayCommFailSafeMode + " " + b.gatewayCommFailSafeMode + "; "; }
        if (!NullSafe.equals(a.invalidCardPresentedAudit, b.invalidCardPresentedAudit))               { s += "invalidCardPresentedAudit: " + a.invalidCardPresentedAudit + " " + b.invalidCardPresentedAudit + "; "; }
        return s;
    }

    static void normalize(@NonNull Config o) {
        if (o.wifiAlertEnable != WifiAlertEnable.ENABLED && o.wifiAlertEnable != WifiAlertEnable.LIMIT_IMMEDIATE_ALERT ) {
            o.wifiAlertSelection = null;
        }
        if (NullSafe.equals(o.iClassUID40b, /*expected*/true) && o.iClassFormat == IClassFormat._64_BIT_CSN) {
            if (logger.isTraceEnabled()) {
                logger.trace("normalize: iClassUID40b is " + o.iClassUID40b + " and iClassFormat is " + o.iClassFormat + ": changing iClassFormat to: " + IClassFormat.DISABLED);
            }
            o.iClassFormat = IClassFormat.DISABLED;
        }
        if (NullSafe.equals(o.proxConfigGE4001, /*expected*/true) && NullSafe.equals(o.proxConfigGE4002, /*expected*/true)) {
            if (logger.isTraceEnabled()) {
                logger.trace("normalize: proxConfigGE4001 is " + o.proxConfigGE4001 + " and proxConfigGE4002 is " + o.proxConfigGE4002 + ": changing proxConfigGE4001 to: false");
            }
            o.proxConfigGE4001 = false;
        } else if (NullSafe.equals(o.proxConfigGE4001, /*expected*/false) && NullSafe.equals(o.proxConfigGE4002, /*expected*/false)) {
            if (logger.isTraceEnabled()) {
                logger.trace("normalize: proxConfigGE4001 is " + o.proxConfigGE4001 + " and proxConfigGE4002 is " + o.proxConfigGE4002 + ": changing proxConfigGE4002 to: true");
            }
            o.proxConfigGE4002 = true;
        }
    }

    static List<String> duplicateStringList(List<String> src) {
        if (src == null) {
            return null;
        }
        List<String> result = new ArrayList<>(src.size());
        result.addAll(src);
        return result;
    }
}
