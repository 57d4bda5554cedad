package z9.brand.allegion;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import z9.drivers.allegion.engage.Domain2AllegionEngage;
import z9.obfuscation.Obfuscate;
import z9.om.dev.DevMod;

/**
 * The lock configuration fields an ENGAGE model does not have. Each flag that is set leaves the
 * {@link z9.drivers.allegion.engage.json.Config} field of the same name out of the configuration sent to the device.
 */
@Obfuscate
public class AllegionEngageConfigExclusions {

	public boolean type;
	public boolean relock;
	public boolean centralDecisionModeTimeout;
	public boolean credentialSectorNum;
	public boolean jaguarSectors;
	public boolean lockId;
	public boolean groupIds;

	public boolean doorPropDelay;
	public boolean doorPropDelayEnable;
	public boolean adaDelay;
	public boolean firstManIn;
	public boolean dogOnNextExitEnable;
	public boolean batteryFailState;
	public boolean blinkInteriorLedWhenLocked;
	public boolean privacyRapidBlink;
	public boolean ipbAuditEnable;

	public boolean dstEnable;
	public boolean dstStart;
	public boolean dstEnd;

	public boolean wifiAlertEnable;
	public boolean wifiAlertSelection;
	public boolean wifiDownloadRetryTimeInterval;
	public boolean wifiDownloadRetryCount;

	public boolean dpsAuditsEnable;
	public boolean beeperEnable;
	public boolean readerSensitivity;

	public boolean proxConfigHID;
	public boolean proxConfigGECASI;
	public boolean proxConfigGE4001;
	public boolean proxConfigGE4002;
	public boolean proxConfigAWID;

	public boolean uid14443;
	public boolean mifare14443;
	public boolean mifarePlus14443;
	public boolean noc14443;
	public boolean iClass15693;
	public boolean uid15693;
	public boolean iClassUID40b;

	public boolean pivConfig;
	public boolean iClassFormat;
	public boolean iClassSecure;

	public boolean magTrack1;
	public boolean magTrack2;
	public boolean magTrack3;
	public boolean magLowPowerEnable;

	public boolean backlightTimeout;
	public boolean keyboardOutputFormat;
	public boolean keypadFacilityCode;
	public boolean keypadBufferCache;
	public boolean keystrokeTimeout;

	public boolean pinLength;
	public boolean pinEnable;
	public boolean immediateRelockEnable;
	public boolean gatewayCommFailSafeMode;
	public boolean invalidCardPresentedAudit;

	/**
	 * @param devMod the door's model, may be null
	 * @return the fields the model does not have; none for a model that has them all, or when the model is unknown
	 */
	@NonNull
	public static AllegionEngageConfigExclusions forDevMod(@CheckForNull DevMod devMod) {
		AllegionEngageConfigExclusions result = new AllegionEngageConfigExclusions();
		if (Domain2AllegionEngage.RC_DOOR_DEV_MODS.contains(devMod)) {
			// A reader controller is wired and dials in over WebSocket itself: it has no Wi-Fi to alert or download over
			result.wifiAlertEnable = true;
			result.wifiAlertSelection = true;
			result.wifiDownloadRetryTimeInterval = true;
			result.wifiDownloadRetryCount = true;
		}
		return result;
	}
}
