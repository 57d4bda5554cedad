package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import org.apache.logging.log4j.Logger;
import org.joda.time.DateTimeZone;

import z9.brand.allegion.AllegionEngageConfigExclusions;
import z9.config.AllegionEngageDriverConfig;
import z9.db.commondata.CommonPolicies;
import z9.drivers.allegion.engage.json.Config;
import z9.drivers.allegion.engage.json.EdgeDeviceParametersConfig;
import z9.drivers.allegion.engage.json.EngageDateTime;
import z9.drivers.allegion.engage.json.enums.DeviceModel;
import z9.drivers.allegion.engage.om.AllegionEngageDoorDevModConfig;
import z9.meta.ObjectModel;
import z9.obfuscation.Obfuscate;
import z9.om.dev.DevMod;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevModConfigType;
import z9.om.dev.state.MaskingState;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorConfig;
import z9.om.dev.types.DoorStrikeReleaseMode;
import z9.om.policy.Policy;
import z9.om.policy.PolicyTemplateType;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;
import z9.xml.DoorRef;

/**
 * Convert Domain model (z9.om.*) to z9.drivers.allegion.engage.json.* for
 * making API calls.
 *
 * Public API:
 *
 * {@link #toConfig(Door, EdgeDeviceParametersConfig, AllegionEngageDriverConfig)}: for uploading configuration to devices
 */
@Obfuscate
public class Domain2AllegionEngage {

	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(
		Domain2AllegionEngage.class,
		"z9.drivers.allegion.engage",
		"Domain2AllegionEngage");



	static class AllegionEngageDstTransitionRules {
		public Boolean dstEnable;
		public String dstStart;
		public String dstEnd;
	}

	/**
	 * Convenience method to get a time zone.
	 *
	 * Caller should instantiate {@link org.joda.time.DateTimeZone} by calling
	 * {@link org.joda.time.DateTimeZone#forID(String)}.
	 *
	 * Looks at the door, its site and account, then at the door's physical
	 * parent, its site and account.
	 *
	 * @param door
	 * @return name of time zone, suitable for passing to
	 *  {@link org.joda.time.DateTimeZone#forID(java.lang.String)}, or null if none is set
	 */
	@CheckForNull
	public static String getTimeZone(@NonNull Door door) {
		if (!NullSafe.isNullOrBlank(door.getTimeZone())) {
			return door.getTimeZone();
		}
		if (door.getSite() != null && !NullSafe.isNullOrBlank(door.getSite().getTimeZone())) {
			return door.getSite().getTimeZone();
		}
		if (door.getAccount() != null && !NullSafe.isNullOrBlank(door.getAccount().getTimeZone())) {
			return door.getAccount().getTimeZone();
		}
		if (door.getPhysicalParent() != null) {
			if (!NullSafe.isNullOrBlank(door.getPhysicalParent().getTimeZone())) {
				return door.getPhysicalParent().getTimeZone();
			}
			if (door.getPhysicalParent().getSite() != null
				&& !NullSafe.isNullOrBlank(door.getPhysicalParent().getSite().getTimeZone())) {
				return door.getPhysicalParent().getSite().getTimeZone();
			}
			if (door.getPhysicalParent().getAccount() != null
				&& !NullSafe.isNullOrBlank(door.getPhysicalParent().getAccount().getTimeZone())) {
				return door.getPhysicalParent().getAccount().getTimeZone();
			}
		}
		return null;
	}



	static int maxStrikeTimeSecs(DevMod devMod) {
		if (devMod == null) {
			return 30;
		}
		if (devMod.getParentDevMod() != null && devMod.getParentDevMod() != DevMod.DOOR_ALLEGION_ENGAGE) {
			devMod = devMod.getParentDevMod();
		}
		switch (devMod) {
			case DOOR_ALLEGION_ENGAGE_CONTROL:
				return 60;

			default:
			return 30;
		}
	}

	/**
	 * Round up to the next integer, in seconds.
	 * @param millis 
	 * @return number of seconds (1 for 1..1000 millis, 2 for 1001..2000 millis, etc)
	 */
	static int toSecondsRoundUp(int millis) {
		int result = millis/1000;
		if ((millis % 1000) != 0) {
			++result;
		}
		return result;
	}



	static final String NO_DST_START_END = null;
	
	static final boolean DEFAULT_WIFI_ALERT_ABSENT = false;
	static final boolean DEFAULT_WIFI_ALERT_OVERRIDES_CONFIG_FROM_LOCK = true;


	public static boolean isNDE_Family(DevMod devMod) {
		if (devMod == DevMod.DOOR_ALLEGION_ENGAGE_NDE) {
			return true;
		} 
		if (devMod == null) {
			return false;
		}
		if (devMod.getParentDevMod() == DevMod.DOOR_ALLEGION_ENGAGE_NDE) {
			return true;
		}
		return false;
	}

	public static boolean isLE_Family(DevMod devMod) {
		if (devMod == DevMod.DOOR_ALLEGION_ENGAGE_LE) {
			return true;
		} 
		if (devMod == null) {
			return false;
		}
		if (devMod.getParentDevMod() == DevMod.DOOR_ALLEGION_ENGAGE_LE) {
			return true;
		}
		return false;
	}



	/**
	 * Build the device configuration for a door.
	 *
	 * @param door
	 * @param defaultsFromParamsQuery values reported by the device, may be null
	 * @param allegionEngageDriverConfig driver settings, may be null
	 * @return the configuration to upload
	 */
	public static Config toConfig(@NonNull Door door,
	@CheckForNull EdgeDeviceParametersConfig defaultsFromParamsQuery,
	@CheckForNull AllegionEngageDriverConfig allegionEngageDriverConfig) {
		final String logPrefix = Logging.logPrefix(door)
			+ "[" + new DoorRef(door) + "] ";

		Config result = new Config();
		final DevMod devMod = door.getDevMod();
		final DoorConfig doorConfig = door.getDoorConfig();
		final DevModConfig devModConfig = door.getDevModConfig();

		if (logger.isDebugEnabled()) {
			logger.debug(
				logPrefix +
				"toConfig:"
				+ " devModConfig=" + devModConfig
				+ ", type=" + (
					devModConfig != null ? devModConfig.getType() : "null"
				)
				+ ", class=" + (devModConfig != null ? devModConfig.getClass().getName() : "null")
			);
		}
		final AllegionEngageDoorDevModConfig allegionEngageDoorDevModConfig;
		if (devModConfig != null && devModConfig.getType() == DevModConfigType.DOOR_ALLEGION_ENGAGE) {
			// The config may be a proxy, so cast it in a proxy-safe way.
			allegionEngageDoorDevModConfig = ObjectModel.proxySafeCast(
				devModConfig, AllegionEngageDoorDevModConfig.class
			);
		} else {
			logger.warn(
				logPrefix +
				"toConfig: Creating new AllegionEngageDoorDevModConfig"
				+ " because devModConfig=" + devModConfig
				+ ", type=" + (devModConfig != null ? devModConfig.getType() : "null")
			);
			allegionEngageDoorDevModConfig = new AllegionEngageDoorDevModConfig();
		}

		result.type = toConfigType(allegionEngageDoorDevModConfig.getConfigType());

		{
			Integer strikeTime = doorConfig.getStrikeTime();
			// Default: 3.000 seconds
			if (strikeTime == null) {
				strikeTime = 3000;
			}
			int strikeTimeSeconds = toSecondsRoundUp(strikeTime);
			int maxStrikeTimeSecs = maxStrikeTimeSecs(devMod);
			if (strikeTimeSeconds < 1) strikeTimeSeconds = 1;
			else if (strikeTimeSeconds > maxStrikeTimeSecs) strikeTimeSeconds = maxStrikeTimeSecs;
			result.relock = strikeTimeSeconds;
		}
		result.centralDecisionModeTimeout = allegionEngageDoorDevModConfig.getCentralDecisionModeTimeout();
		result.credentialSectorNum = allegionEngageDoorDevModConfig.getCredentialSectorNum();
		result.jaguarSectors = allegionEngageDoorDevModConfig.getJaguarSectors();
		result.lockId = allegionEngageDoorDevModConfig.getLockId();

		{
			Integer heldTime = doorConfig.getHeldTime();
			// Default: 20.000 seconds
			if (heldTime == null) {
				heldTime = 20000;
			}
			int heldTimeSeconds = toSecondsRoundUp(heldTime);
			if (heldTimeSeconds < 1) heldTimeSeconds = 1;
			else if (heldTimeSeconds > 254) heldTimeSeconds = 254;
			result.doorPropDelay = heldTimeSeconds;
		}
		result.doorPropDelayEnable = doorConfig.getDefaultDoorHeldMaskingState() != MaskingState.MASKED;
		{
			Integer extendedStrikeTime = doorConfig.getExtendedStrikeTime();
			// Default: 30.000 seconds
			if (extendedStrikeTime == null) {
				extendedStrikeTime = 30000;
			}
			int extendedStrikeTimeSeconds = toSecondsRoundUp(extendedStrikeTime);
			if (extendedStrikeTimeSeconds < 1) extendedStrikeTimeSeconds = 1;
			else if (extendedStrikeTimeSeconds > 254) extendedStrikeTimeSeconds = 254;
			result.adaDelay = extendedStrikeTimeSeconds;
		}
		result.firstManIn = allegionEngageDoorDevModConfig.getFirstManIn();
		result.dogOnNextExitEnable = allegionEngageDoorDevModConfig.getDogOnNextExitEnable();
		result.batteryFailState = toBatteryFailState(allegionEngageDoorDevModConfig.getBatteryFailState());
		result.blinkInteriorLedWhenLocked = allegionEngageDoorDevModConfig.getBlinkInteriorLedWhenLocked();
		result.privacyRapidBlink = allegionEngageDoorDevModConfig.getPrivacyRapidBlink();
		result.ipbAuditEnable = allegionEngageDoorDevModConfig.getIpbAuditEnable();

		{
			String timeZone = getTimeZone(door);
			final DateTimeZone dateTimeZone;
			if (timeZone != null) {
				dateTimeZone = DateTimeZone.forID(timeZone);
			} else {
				// No time zone found on the door or its parents:
				// use the JVM default time zone.
				dateTimeZone = DateTimeZone.getDefault();
			}

			AllegionEngageDstTransitionRules dstTransitionRules =
				toAllegionEngageDstTransitionRules(
					dateTimeZone, door.getIgnoreDaylightSavings()
				);
			result.dstEnable = dstTransitionRules.dstEnable;
			result.dstStart = dstTransitionRules.dstStart;
			result.dstEnd = dstTransitionRules.dstEnd;

			result.rtcTime = new EngageDateTime(new java.util.Date(), true, dateTimeZone);
		}

		logger.info(
			logPrefix +
			"toConfig: allegionEngageDoorDevModConfig.getWifiAlertEnable()="
			+ allegionEngageDoorDevModConfig.getWifiAlertEnable()
			+ ", unid=" + allegionEngageDoorDevModConfig.getUnid()
		);
		result.wifiAlertEnable = toWifiAlertEnable(allegionEngageDoorDevModConfig.getWifiAlertEnable());
		result.wifiAlertSelection = duplicateStringList(allegionEngageDoorDevModConfig.getWifiAlertSelection());
		result.wifiDownloadRetryTimeInterval = allegionEngageDoorDevModConfig.getWifiDownloadRetryTimeInterval();
		result.wifiDownloadRetryCount = allegionEngageDoorDevModConfig.getWifiDownloadRetryCount();

		{

			// Firmware upgrade.
			//
			// Cannot upgrade if we don't know the current version,
			// so defaultsFromParamsQuery must not be null.
			//
			// Look for a SOFTWARE_UPDATE_ASAP policy owned by this door.
			SoftwareUpdate softwareUpdate = null;
			for (Policy policy : door.getPolicies()) {
				if (policy.getOwnerDev() != null && policy.getOwnerDev().equals(door)) {
					if (policy.getTemplateType() == PolicyTemplateType.SOFTWARE_UPDATE_ASAP) {
						softwareUpdate = CommonPolicies.extractSoftwareUpdate_DOOR_SOFTWARE_UPDATE(policy);
						if (softwareUpdate != null) {
							logger.info(
								logPrefix+ "toConfig: Found " + Logging.toRefString(softwareUpdate)
								+ " v" + softwareUpdate.getVersionNumber()
							);
							break;
						} else {
							logger.warn(
								logPrefix + "toConfig: unable to extract SoftwareUpdate from policy " + Logging.toRefString(policy)
							);
						}
					}
				}
			}

			if (softwareUpdate != null) {
				DeviceModel deviceModel = fromDevMod(devMod);

				// Check each needed value explicitly.

				if (softwareUpdate.getVersionNumber() == null) {
					logger.warn(
						logPrefix+ "toConfig: SoftwareUpdate has no versionNumber: "
						+ Logging.toRefString(softwareUpdate)
					);
				} else if (softwareUpdate.getFilename() == null) {
					logger.warn(
						logPrefix+ "toConfig: SoftwareUpdate has no filename: "
						+ Logging.toRefString(softwareUpdate)
					);
				} else if (defaultsFromParamsQuery == null || defaultsFromParamsQuery.firmwareVersions == null
					|| defaultsFromParamsQuery.firmwareVersions.main == null) {
					logger.warn(
						logPrefix + "toConfig: defaultsFromParamsQuery.firmwareVersions.main=unknown"
					);
				} else if (deviceModel == null) {
					logger.warn(
						logPrefix + "toConfig: unable to convert to DeviceModel: DevMod " + devMod
					);
				} else {

					final String currentFirmwareVersion =
						defaultsFromParamsQuery.firmwareVersions.main;

					logger.info(
						logPrefix + "toConfig: defaultsFromParamsQuery.firmwareVersions.main="
						+ currentFirmwareVersion
					);

					if (softwareUpdate.getVersionNumber().equals(currentFirmwareVersion)) {
						logger.info(
							logPrefix + "toConfig: defaultsFromParamsQuery.firmwareVersions.main="
							+ currentFirmwareVersion
							+ ", SoftwareUpdate.versionNumber=" + softwareUpdate.getVersionNumber()
							+ ": same, nothing to update."
						);
					} else {
						logger.info(
							logPrefix + "toConfig: defaultsFromParamsQuery.firmwareVersions.main="
							+ currentFirmwareVersion
							+ ", SoftwareUpdate.versionNumber=" + softwareUpdate.getVersionNumber()
							+ ": different, updating."
						);

						// Firmware file name: <device model>_<version>_<stored filename>

						String deviceModelStr = deviceModel.getFirmwareDeviceModelName();

						String filename = deviceModelStr
							+ "_" + softwareUpdate.getVersionNumber()
							+ "_" + softwareUpdate.getFilename();

						logger.info(logPrefix + "toConfig: filename for firmwareUrl: " + filename);

						String host;
						if (allegionEngageDriverConfig != null && !NullSafe.isNullOrBlank(allegionEngageDriverConfig.getFirmwareUpdateHost())) {
							host = allegionEngageDriverConfig.getFirmwareUpdateHost();
						} else {
							host = "fw1.lockwebserv.com";
						}

						String pathPrefix;
						if (host.endsWith(".lockwebserv.com")) {
							// Allegion firmware hosts
							pathPrefix = "/firmware-container/";
						} else {
							// Other firmware hosts
							pathPrefix = "/fw/";
						}

						result.firmwareUrl = "http://" + host + pathPrefix + filename;

						logger.info(logPrefix + "toConfig: firmwareUrl: " + result.firmwareUrl);

						// A time of "0" means download and implement as soon as possible.

						result.firmwareDownloadTime = new EngageDateTime("0");
						result.firmwareImplementTime = new EngageDateTime("0");

					}
				}
			}
		}

		result.dpsAuditsEnable = allegionEngageDoorDevModConfig.getDpsAuditsEnable();

		result.beeperEnable = allegionEngageDoorDevModConfig.getBeeperEnable();
		result.readerSensitivity = toReaderSensitivity(allegionEngageDoorDevModConfig.getReaderSensitivity());
		result.proxConfigHID = allegionEngageDoorDevModConfig.getProxConfigHID();
		result.proxConfigGECASI = allegionEngageDoorDevModConfig.getProxConfigGECASI();
		result.proxConfigGE4001 = allegionEngageDoorDevModConfig.getProxConfigGE4001();
		result.proxConfigGE4002 = allegionEngageDoorDevModConfig.getProxConfigGE4002();
		result.proxConfigAWID = allegionEngageDoorDevModConfig.getProxConfigAWID();



		result.uid14443 = allegionEngageDoorDevModConfig.getUid14443();
		result.mifare14443 = allegionEngageDoorDevModConfig.getMifare14443();
		result.mifarePlus14443 = allegionEngageDoorDevModConfig.getMifarePlus14443();
		result.noc14443 = allegionEngageDoorDevModConfig.getNoc14443();



		result.iClass15693 = allegionEngageDoorDevModConfig.getIClass15693();
		result.uid15693 = allegionEngageDoorDevModConfig.getUid15693();



		result.iClassUID40b = allegionEngageDoorDevModConfig.getIClassUID40B();
		result.pivConfig = toPIVConfig(allegionEngageDoorDevModConfig.getPivConfig());
		result.iClassFormat = toIClassFormat(allegionEngageDoorDevModConfig.getIClassFormat());
		result.iClassSecure = allegionEngageDoorDevModConfig.getIClassSecure();



		result.magTrack1 = allegionEngageDoorDevModConfig.getMagTrack1();
		result.magTrack2 = allegionEngageDoorDevModConfig.getMagTrack2();
		result.magTrack3 = allegionEngageDoorDevModConfig.getMagTrack3();



		result.magLowPowerEnable = allegionEngageDoorDevModConfig.getMagLowPowerEnable();
		result.backlightTimeout = allegionEngageDoorDevModConfig.getBacklightTimeout();
		result.keyboardOutputFormat = toKeyboardOutputFormat(allegionEngageDoorDevModConfig.getKeyboardOutputFormat());
		result.keypadFacilityCode = allegionEngageDoorDevModConfig.getKeypadFacilityCode();



		result.keypadBufferCache = allegionEngageDoorDevModConfig.getKeypadBufferCache();
		result.keystrokeTimeout = allegionEngageDoorDevModConfig.getKeystrokeTimeout();
		result.pinLength = allegionEngageDoorDevModConfig.getPinLength();
		result.pinEnable = allegionEngageDoorDevModConfig.getPinEnable();



		// Immediate relock: relock as soon as the door closes,
		// i.e. when the strike is released on close.
		result.immediateRelockEnable = doorConfig.getStrikeReleaseMode() == DoorStrikeReleaseMode.ON_CLOSE;



		result.gatewayCommFailSafeMode = toCommFailSafeMode(allegionEngageDoorDevModConfig.getGatewayCommFailSafeMode());



		result.invalidCardPresentedAudit = allegionEngageDoorDevModConfig.getInvalidCardPresentedAudit();


		if (logger.isDebugEnabled()) {
			logger.debug(
				logPrefix + "toConfig: wifiAlertEnable BEFORE applyDefaults="
				+ result.wifiAlertEnable
			);
		}

		applyDefaults(result, defaultsFromParamsQuery);

		if (logger.isDebugEnabled()) {
			logger.debug(
				logPrefix + "toConfig: wifiAlertEnable AFTER applyDefaults(paramsQuery)="
				+ result.wifiAlertEnable
			);
		}

		applyDefaults(result, defaultConfig(devMod));

		if (logger.isDebugEnabled()) {
			logger.debug(
				logPrefix + "toConfig: wifiAlertEnable AFTER applyDefaults(defaultConfig)="
				+ result.wifiAlertEnable
			);
		}

		AllegionEngageConfigExclusions configExclusions = AllegionEngageConfigExclusions.forDevMod(devMod);
		applyExclusions(result, configExclusions);

		if (logger.isDebugEnabled()) {
			logger.debug(
				logPrefix + "toConfig: wifiAlertEnable AFTER applyExclusions="
				+ result.wifiAlertEnable
			);
		}

		normalize(result);

		if (logger.isDebugEnabled()) {
			logger.debug(
				logPrefix + "toConfig: wifiAlertEnable FINAL after normalize="
				+ result.wifiAlertEnable
			);
		}

		return result;
	}

}
