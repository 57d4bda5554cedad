package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.sql.Time;
import java.time.LocalTime;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import z9.drivers.allegion.engage.json.Config;
import z9.drivers.allegion.engage.json.EngageDateTime;
import z9.drivers.allegion.engage.json.NewAccessPointConfig;
import z9.drivers.allegion.engage.json.SamFirmwareInfo;
import z9.drivers.allegion.engage.json.enums.WifiAlertEnable;
import z9.drivers.allegion.engage.json.enums.WifiSecurity;
import z9.drivers.allegion.engage.om.AllegionEngageWiFiSettings;
import z9.obfuscation.Obfuscate;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.network.WifiSecurityType;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Static helpers that convert between platform domain objects and Allegion Engage objects.
 */
@Obfuscate
public class Domain2AllegionEngage
{
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(Domain2AllegionEngage.class, "z9.drivers.allegion.engage", "Domain2AllegionEngage");

	static DateTime calculateNextDbDownloadDateTime(@NonNull DateTime now, int dbDownloadIntervalHours, @CheckForNull Time alignmentTime, @CheckForNull Integer overrideDbDownloadIntervalMinutes)
	{
		// Validate dbDownloadIntervalHours
		if (dbDownloadIntervalHours <= 0)
		{
			logger.warn("calculateNextDbDownloadDateTime: invalid dbDownloadIntervalHours="+dbDownloadIntervalHours+" (should be positive); using value as-is");
		}
		else if (dbDownloadIntervalHours > 168)
		{
			logger.warn("calculateNextDbDownloadDateTime: unusually large dbDownloadIntervalHours="+dbDownloadIntervalHours+" (>168 hours/1 week)");
		}

		if (overrideDbDownloadIntervalMinutes != null)
		{
			if (overrideDbDownloadIntervalMinutes <= 0)
				logger.warn("calculateNextDbDownloadDateTime: invalid overrideDbDownloadIntervalMinutes="+overrideDbDownloadIntervalMinutes+" (should be positive)");
			DateTime result = now.plusMinutes(overrideDbDownloadIntervalMinutes);
			if (logger.isDebugEnabled())
				logger.debug("calculateNextDbDownloadDateTime: using override, now="+now+", overrideMinutes="+overrideDbDownloadIntervalMinutes+", result="+result);
			if (result.isBefore(now))
				logger.error("calculateNextDbDownloadDateTime: BUG - result is in the past! now="+now+", result="+result+", overrideDbDownloadIntervalMinutes="+overrideDbDownloadIntervalMinutes);
			return result;
		}
		else if ((alignmentTime != null) && (dbDownloadIntervalHours > 0) && ((24 % dbDownloadIntervalHours) == 0))
		{
			LocalTime localAlignmentTime = alignmentTime.toLocalTime();
			int alignmentHour = localAlignmentTime.getHour();
			int alignmentMinute = localAlignmentTime.getMinute();
			int alignmentSecond = localAlignmentTime.getSecond();
			DateTime nextAlignedTime = new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), alignmentHour, alignmentMinute, alignmentSecond, 0);
			if (logger.isDebugEnabled())
				logger.debug("calculateNextDbDownloadDateTime: alignment path, jvmTimezone="+TimeZone.getDefault().getID()+", now="+now+", alignmentTime.toString()="+alignmentTime+", alignmentTime.getTime()="+alignmentTime.getTime()+"ms, alignmentTime.toLocalTime()="+localAlignmentTime+", dbDownloadIntervalHours="+dbDownloadIntervalHours+", nextAlignedTime(before adjustment)="+nextAlignedTime);
			// Step back to an aligned slot at or before now, then forward to the first slot at least 5 minutes ahead
			while (nextAlignedTime.isAfter(now))
				nextAlignedTime = nextAlignedTime.minusHours(dbDownloadIntervalHours);
			while (nextAlignedTime.isBefore(now) || now.plusMinutes(5).isAfter(nextAlignedTime))
			{
				nextAlignedTime = nextAlignedTime.plusHours(dbDownloadIntervalHours);
				if (logger.isDebugEnabled())
					logger.debug("calculateNextDbDownloadDateTime: advanced to next interval, nextAlignedTime="+nextAlignedTime);
			}
			if (nextAlignedTime.isBefore(now))
				logger.error("calculateNextDbDownloadDateTime: BUG - result is in the past! now="+now+", result="+nextAlignedTime+", alignmentTime="+alignmentTime+", dbDownloadIntervalHours="+dbDownloadIntervalHours);
			return nextAlignedTime;
		}
		else if ((alignmentTime != null) && (dbDownloadIntervalHours > 0) && ((24 % dbDownloadIntervalHours) != 0))
		{
			logger.warn("calculateNextDbDownloadDateTime: alignmentTime="+alignmentTime+" configured but dbDownloadIntervalHours="+dbDownloadIntervalHours+" does not divide evenly into 24; alignment will be ignored");
		}

		DateTime result = now.plusHours(dbDownloadIntervalHours);
		if (logger.isDebugEnabled())
			logger.debug("calculateNextDbDownloadDateTime: no alignment path, now="+now+", dbDownloadIntervalHours="+dbDownloadIntervalHours+", result="+result);
		if (result.isBefore(now))
			logger.error("calculateNextDbDownloadDateTime: BUG - result is in the past! now="+now+", result="+result+", dbDownloadIntervalHours="+dbDownloadIntervalHours);
		return result;
	}

	public static boolean configuredAsWifiAlert(@NonNull String auditCodeHexString, @CheckForNull Config config)
	{
		// Returns true if auditCode is configured as a WiFi Alert in config
		if (config==null)
			return false;

		if (config.wifiAlertEnable!=WifiAlertEnable.ENABLED)
			return false;

		// Selections are compared with "0x" plus the first four hex digits of the audit code, ignoring case
		List<String> wifiAlertSelection = config.wifiAlertSelection;
		if ((wifiAlertSelection != null) && (!wifiAlertSelection.isEmpty()))
		{
			if (auditCodeHexString.length()!=8)
			{
				logger.warn("configuredAsWifiAlert: expected length 8: "+auditCodeHexString);
				return false;
			}
			String auditCodeAsPrefixedHexString = "0x"+auditCodeHexString.substring(0, 4);

			for (String s : wifiAlertSelection)
			{
				if ((s!=null) && (auditCodeAsPrefixedHexString.equalsIgnoreCase(s)))
					return true;
			}
		}
		return false;
	}

	public static SoftwareUpdate toSoftwareUpdate(@NonNull SamFirmwareInfo src)
	{
		SoftwareUpdate result = new SoftwareUpdate();
		result.setName(src.version+" - "+src.description);
		result.setDevPlatform(DevPlatform.ALLEGION_ENGAGE);
		DevMod devMod = Domain2AllegionEngage.toDevMod(src.deviceType);
		result.setDevMod(devMod);
		result.setDevType(devMod!=null ? devMod.getDevType() : DevType.DOOR);
		result.setVersionNumber(src.version);
		java.util.Date releaseDate = SamFirmwareInfo.RELEASE_DATE_FORMAT.parseDateTime(src.releaseDate).toDate();
		result.setVersionTime(releaseDate);
		result.setPath(SoftwareUpdate.getDefaultPath(result));
		result.setFilename(src.name);
		return result;
	}

	public static NewAccessPointConfig toNewAccessPointConfig(@NonNull AllegionEngageWiFiSettings wifiSettings, DateTimeZone dateTimeZone)
	{
		NewAccessPointConfig result = new NewAccessPointConfig();

		result.apConfigNewEnable = NullSafe.equals(wifiSettings.getEnabled(), true);
		result.ssidNew = wifiSettings.getSsid();
		result.usernameNew = wifiSettings.getUsername();
		result.passwordNew = wifiSettings.getPassword();

		if (wifiSettings.getSecurityType() != null)
			result.wifiSecurityNew = toWifiSecurity(wifiSettings.getSecurityType());

		if (wifiSettings.getEffective() != null)
			result.apConfigNewStartTime = new EngageDateTime(wifiSettings.getEffective(), true, dateTimeZone);

		return result;
	}

	public static WifiSecurity toWifiSecurity(@NonNull WifiSecurityType t)
	{
		switch (t)
		{
			case UNSECURED:
				return WifiSecurity.OPEN;

			case WEP:
				return WifiSecurity.WEP;

			case WPA:
			case WPA2:
				return WifiSecurity.WPA_PERSONAL;

			case WPA_ENTERPRISE:
			case WPA2_ENTERPRISE:
				return WifiSecurity.WPA_ENTERPRISE;

			default:
				throw new IllegalArgumentException("Unknown/unsupported WifiSecurityType: "+t);
		}
	}

}
