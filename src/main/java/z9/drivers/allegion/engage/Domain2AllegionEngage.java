/*
 * Converts between the platform's object model and the lock-side JSON types, in both directions.
 * Inbound, toEvt decodes a device audit, optionally paired with the success audit that follows it,
 * and builds an event through toEvtCodeAndSubCode and toDevAspect; small mappers turn reported
 * battery, download and lock states into domain states. Outbound, buildDbRequest loads schedules,
 * holidays, data layouts and credentials, numbers credential schedules through one shared
 * SchedsMap, turns each credential into an encrypted user record, squeezes the schedule ids in use
 * down to the device limit, and attaches auto-unlocks, holidays and the output of toConfig.
 * toConfig stacks the door's own settings over device-reported values, then built-in defaults,
 * then per-model exclusions and finally normalize, in that order. Firmware helpers build download
 * URLs from pending update policies for single doors and for gateway groups.
 */
package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import z9.brand.allegion.AllegionEngageConfigExclusions;
import z9.config.AllegionEngageDriverConfig;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.commondata.CommonPolicies;
import z9.db.commondata.CommonScheds;
import z9.drivers.SchedHardwareSupport;
import z9.drivers.SkipDomainObjectException;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.access.AccessTransaction;
import z9.drivers.access.DerivedDoorAccessRestrictions;
import z9.drivers.access.DoorAccessTransaction;
import z9.drivers.access.RestrictionEvaluator;
import z9.drivers.access.SchedsOrAlways;
import z9.drivers.access.dataformat.BitBuffer;
import z9.drivers.access.dataformat.DataFormatter;
import z9.drivers.access.dataformat.DataFormatterException;
import z9.drivers.access.dataformat.DecodedRead;
import z9.drivers.access.dataformat.DecodedReadElement;
import z9.drivers.allegion.engage.audits.AuditCode;
import z9.drivers.allegion.engage.audits.AuditCodeAndData;
import z9.drivers.allegion.engage.json.AutoUnlock;
import z9.drivers.allegion.engage.json.Config;
import z9.drivers.allegion.engage.json.CredentialSchedule;
import z9.drivers.allegion.engage.json.Db;
import z9.drivers.allegion.engage.json.DbRequest;
import z9.drivers.allegion.engage.json.EdgeDeviceAudit;
import z9.drivers.allegion.engage.json.EdgeDeviceParametersConfig;
import z9.drivers.allegion.engage.json.EngageDateTime;
import z9.drivers.allegion.engage.json.GatewayDeviceInfoEdgeDeviceFirmwareUpdate;
import z9.drivers.allegion.engage.json.Holiday;
import z9.drivers.allegion.engage.json.LockParameters;
import z9.drivers.allegion.engage.json.NewAccessPointConfig;
import z9.drivers.allegion.engage.json.ReaderParameters;
import z9.drivers.allegion.engage.json.SamFirmwareInfo;
import z9.drivers.allegion.engage.json.UserRecord;
import z9.drivers.allegion.engage.json.UserRecords;
import z9.drivers.allegion.engage.json.enums.AutoUnlockAction;
import z9.drivers.allegion.engage.json.enums.BatteryFailState;
import z9.drivers.allegion.engage.json.enums.BatteryStatus;
import z9.drivers.allegion.engage.json.enums.CommFailSafeMode;
import z9.drivers.allegion.engage.json.enums.ConfigType;
import z9.drivers.allegion.engage.json.enums.CredentialFunction;
import z9.drivers.allegion.engage.json.enums.CredentialType;
import z9.drivers.allegion.engage.json.enums.DatabaseDownloadStatus;
import z9.drivers.allegion.engage.json.enums.DeviceModel;
import z9.drivers.allegion.engage.json.enums.FirmwareUpdateMdl;
import z9.drivers.allegion.engage.json.enums.HolidayAction;
import z9.drivers.allegion.engage.json.enums.IClassFormat;
import z9.drivers.allegion.engage.json.enums.KeyboardOutputFormat;
import z9.drivers.allegion.engage.json.enums.LockState_State;
import z9.drivers.allegion.engage.json.enums.LockState_Status;
import z9.drivers.allegion.engage.json.enums.PIVConfig;
import z9.drivers.allegion.engage.json.enums.ReaderSensitivity;
import z9.drivers.allegion.engage.json.enums.ScheduleDay;
import z9.drivers.allegion.engage.json.enums.WifiAlertEnable;
import z9.drivers.allegion.engage.json.enums.WifiSecurity;
import z9.drivers.allegion.engage.om.AllegionEngageBatteryFailState;
import z9.drivers.allegion.engage.om.AllegionEngageCommFailSafeMode;
import z9.drivers.allegion.engage.om.AllegionEngageConfigType;
import z9.drivers.allegion.engage.om.AllegionEngageDoorDevModConfig;
import z9.drivers.allegion.engage.om.AllegionEngageIClassFormat;
import z9.drivers.allegion.engage.om.AllegionEngageKeyboardOutputFormat;
import z9.drivers.allegion.engage.om.AllegionEngagePIVConfig;
import z9.drivers.allegion.engage.om.AllegionEngageReaderSensitivity;
import z9.drivers.allegion.engage.om.AllegionEngageWiFiSettings;
import z9.drivers.allegion.engage.om.AllegionEngageWifiAlertEnable;
import z9.meta.ObjectModel;
import z9.obfuscation.Obfuscate;
import z9.om.Color;
import z9.om.cred.CardPin;
import z9.om.cred.CardPinTemplate;
import z9.om.cred.CommandCredTemplateType;
import z9.om.cred.Cred;
import z9.om.cred.CredCommandBehavior;
import z9.om.cred.CredLifecycle;
import z9.om.cred.CredTemplate;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.dataformat.DataFormatField;
import z9.om.cred.dataformat.DataFormatType;
import z9.om.cred.dataformat.binary.BinaryElement;
import z9.om.cred.dataformat.binary.BinaryElementType;
import z9.om.cred.dataformat.binary.BinaryFormat;
import z9.om.cred.dataformat.binary.FieldBinaryElement;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.datalayout.DataLayoutType;
import z9.om.cred.datalayout.basic.BasicDataLayout;
import z9.om.cred.priv.DoorAccessModifiers;
import z9.om.dev.DevMod;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevModConfigType;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.state.BatteryState;
import z9.om.dev.state.CommActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.MaskingState;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorConfig;
import z9.om.dev.types.DoorModeType;
import z9.om.dev.types.DoorStrikeReleaseMode;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtCodeAndSubCode;
import z9.om.evt.EvtSubCode;
import z9.om.network.WifiSecurityType;
import z9.om.policy.Policy;
import z9.om.policy.PolicyTemplateType;
import z9.om.policy.templated.ScheduledDoorModePolicy;
import z9.om.policy.templated.TemplatedPolicy;
import z9.om.sched.Hol;
import z9.om.sched.HolCal;
import z9.om.sched.Sched;
import z9.om.sched.SchedDay;
import z9.om.sched.SchedElement;
import z9.om.sched.SchedLevel;
import z9.om.sched.SchedRestriction;
import z9.om.sched.SchedUses;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.util.Bytes;
import z9.util.Dates;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.Strings;
import z9.util.UnobfuscatedLoggerFactory;
import z9.xml.BinaryFormatRef;
import z9.xml.CredRef;
import z9.xml.CredTemplateRef;
import z9.xml.DataLayoutRef;
import z9.xml.DoorRef;
import z9.xml.SchedRef;

/**
 * Conversions from the platform's domain objects to Allegion Engage objects and
 * from Allegion Engage audits and states back to domain events and states.
 *
 * <p>Converts credentials into {@link UserRecord}s.</p>
 *
 * Convert Domain model (z9.om.*) to z9.drivers.allegion.engage.json.* for
 * making API calls.
 *
 * Public API:
 *
 * {@link #toConfig(Door, EdgeDeviceParametersConfig, AllegionEngageDriverConfig)}: for uploading configuration to devices
 *
 * Converts between Allegion Engage device, lock and door-mode values and their domain
 * equivalents, and builds daylight-savings transition descriptions from time zones.
 */
@Obfuscate
public class Domain2AllegionEngage{
	private final static Logger logger = UnobfuscatedLoggerFactory.getLogger(Domain2AllegionEngage.class, "z9.drivers.allegion.engage", "Domain2AllegionEngage");

	/**
	 * Unmodifiable set of the four RC door models. EnumSet gives cheap membership tests, and the
	 * unmodifiable wrapper means callers can read it but any attempt to add or remove a member
	 * throws.
	 */
	public static final Set<DevMod> RC_DOOR_DEV_MODS
			= Collections.unmodifiableSet(EnumSet.of(
					DevMod.DOOR_ALLEGION_ENGAGE_RC,
					DevMod.DOOR_ALLEGION_ENGAGE_RC11,
					DevMod.DOOR_ALLEGION_ENGAGE_RC15,
					DevMod.DOOR_ALLEGION_ENGAGE_RCK15));

	/**
	 * Maximum number of holidays per device.
	 */
	public static final int MAX_HOLIDAYS_PER_DEVICE = 32;

	/**
	 * Maximum number of credential schedules per device.
	 */
	public static final int MAX_CREDENTIAL_SCHEDULES_PER_DEVICE = 16;

	/**
	 * Maximum number of auto-unlock schedules per device.
	 */
	public static final int MAX_AUTO_UNLOCK_SCHEDULES_PER_DEVICE = 16;

	/**
	 * Maximum allowed credential identifier.
	 */
	public static final int MAX_CREDENTIAL_IDENTIFIER_ABSOLUTE = 1048575;

	/**
	 * buildDbRequest keeps at most this many user records per device. It sorts first with
	 * sortableUserRecordComparator and then counts every record past the cap as skipped, so the
	 * comparator decides which credentials reach the lock when an account has more than this.
	 */
	public static final int MAX_CREDENTIALS_PER_DEVICE = 5000;

	/**
	 * Used by buildDbRequest when the door's own download interval is null or zero. Zero is
	 * treated like "unset" rather than passed on, because an interval of zero hours would leave
	 * the next download at the current time.
	 */
	public static final int DEFAULT_DB_DOWNLOAD_INTERVAL_HOURS = 24;

	/**
	 * Whether blocked user records are downloaded to the lock.
	 */
	static final boolean DOWNLOAD_BLOCKED_USER_RECORDS = false;

	/**
	 * Passed to EngageDateTime for both the firmware download time and the implement time, in
	 * toConfig for a single door and in toEdgeDeviceFirmwareUrls for gateway entries.
	 */
	private static final String FIRMWARE_TIME_IMMEDIATELY = "0";

	/**
	 * Fallback firmware host for toConfig and buildEngageFirmwareUrl, used when the driver config
	 * is null or its host is blank. The host's suffix also picks which path prefix the URL gets.
	 */
	private static final String DEFAULT_PUBLIC_FIRMWARE_HOST = "fw1.lockwebserv.com";

	/**
	 * Longest credential schedule, in minutes.
	 */
	static final int MAX_CREDENTIAL_SCHEDULE_LENGTH_IN_MINUTES = 1439;

	/**
	 * Limit, in years ahead, for holidays.
	 */
	static final int MAX_YEARS_IN_FUTURE_FOR_HOLIDAYS = 10;

	public static EvtBuilder toEvt(Door door, EdgeDeviceAudit audit, @CheckForNull EdgeDeviceAudit nextSuccessAudit, DateTimeZone dtz) throws UnconvertableDomainObjectException{
		// Delegates with gatewayLinked set to false. With that flag off, CONNECTED_TO_APP audits
		// become EXTERNAL events and get no device aspect.
		return toEvt(door, audit, nextSuccessAudit, dtz, false);
	}

	public static EvtBuilder toEvt(Door door, EdgeDeviceAudit audit, @CheckForNull EdgeDeviceAudit nextSuccessAudit, DateTimeZone dtz, boolean gatewayLinked) throws UnconvertableDomainObjectException{
		final AuditCodeAndData auditCodeAndData;
		// Decoding the code and data can fail in more than one way. Every exception type is
		// rewrapped as UnconvertableDomainObjectException, so callers only have to handle one
		// checked type for a bad audit.
		try{
			auditCodeAndData = audit.getAuditCodeAndData();
		}catch(Exception e){
			throw new UnconvertableDomainObjectException(e);
		}

		// The following success audit is optional. When it is present, its code decides whether a
		// PASSAGE is reported as an access grant, and its data is used when this audit carries
		// none.
		final AuditCodeAndData nextAuditCodeAndData;
		if(nextSuccessAudit==null)
			nextAuditCodeAndData = null;
		else try{
			nextAuditCodeAndData = nextSuccessAudit.getAuditCodeAndData();
		}catch(Exception e){
			throw new UnconvertableDomainObjectException(e);
		}

		// A decoded audit can have a null code when the raw value is not a known code. It is
		// rejected here, before the enum switches below, which would throw a NullPointerException
		// on a null code.
		if(auditCodeAndData.code==null) throw new UnconvertableDomainObjectException("Unknown code for: "+audit);
		// The event code and the device aspect come from the same code and the same gatewayLinked
		// flag, so they always agree. For example, MAGNETIC_TAMPER_ALERT gives TAMPER with
		// SECONDARY_TAMPER, and CONNECTED_TO_APP on a gateway-linked door gives TAMPER with
		// TERTIARY_TAMPER.
		final EvtCodeAndSubCode evtCodeAndSubCode = toEvtCodeAndSubCode(auditCodeAndData.code, nextAuditCodeAndData==null?null:nextAuditCodeAndData.code, gatewayLinked);
		final DevAspect devAspect = Domain2AllegionEngage.toDevAspect(auditCodeAndData.code, gatewayLinked);

		final EvtCode evtCode = evtCodeAndSubCode.evtCode;

		final EvtBuilder b = new EvtBuilder(evtCode);
		// Only some mappings carry a sub code, for example the access-denied variants built with
		// forEvtCodeAndSubCode. The constant mappings may leave it null, in which case the builder
		// gets none.
		if(evtCodeAndSubCode.evtSubCode!=null) b.evtSubCode(evtCodeAndSubCode.evtSubCode);
		// toDevAspect returns null for the battery codes. The battery branch further down is
		// therefore the only place that sets an aspect for them, and devAspect is never called
		// twice for one audit.
		if(devAspect!=null) b.devAspect(devAspect);
		// The door is attached to the event before the timestamp, so the event is tied to its
		// device even when the time check that follows throws.
		b.dev(door);

		try{
			// The audit time is resolved in the caller's zone before the accuracy check. A failure
			// in reading the time or in the accuracy check is wrapped the same way as a decoding
			// failure, so the whole audit is reported as unconvertible.
			b.hwDateTime_CheckAccuracy(audit.time.getTime(dtz));
		}catch(Exception e){
			throw new UnconvertableDomainObjectException(e);
		}

		// Codes with no dedicated mapping end up as EXTERNAL. The raw code is kept as an
		// eight-digit hex id, left-padded with zeros, plus its description, so the event can still
		// be identified. For example, a code value of 0x1A becomes "0000001A".
		if(evtCode==EvtCode.EXTERNAL){
			b.externalEvtCodeId(Strings.leftZeroPad(Bytes.toHexString(auditCodeAndData.code.toIntegerZeroData()), 8));
			b.externalEvtCodeText(auditCodeAndData.code.description);
			// Of all the external codes, only a corrupt user database gets a background color.
			// Every other external event is built without one.
			if(auditCodeAndData.code==AuditCode.USER_DATABASE_CORRUPT){
				b.bgColor(Color.parseHtmlColorString("#FFEE58"));
			}
		}

		if(auditCodeAndData.data!=null){
			// Battery audits carry a numeric reading and become raw and cooked values. Every other
			// code that has data stores it as text.
			switch(auditCodeAndData.code){
				case LOW_BATTERY:
				case CRITICAL_BATTERY:
				case BATTERY_LEVEL:
					// Example: data 2950 gives raw 2950 and cooked 2.95. The division by 1000
					// always terminates in decimal, so BigDecimal.divide without a rounding mode
					// cannot throw here.
					final BigDecimal rawValue = BigDecimal.valueOf(auditCodeAndData.data.intValue());
					b.rawValue(rawValue);
					b.cookedValue(rawValue.divide(BigDecimal.valueOf(1000)));
					b.devAspect(DevAspect.BATTERY_LEVEL);
					break;
				default:
					// Concatenating with "" turns any data object into its string form. A null
					// never reaches this point because of the outer check.
					b.data(""+auditCodeAndData.data);
					break;
			}
		}else if(nextAuditCodeAndData!=null&&nextAuditCodeAndData.data!=null) b.data(""+nextAuditCodeAndData.data);

		return b;
	}

	/**
	 * Same as {@link #toDevAspect(AuditCode, boolean)} with gatewayLinked==false.
	 */
	public static DevAspect toDevAspect(@NonNull AuditCode auditCode){
		return toDevAspect(auditCode, false);
	}

	/**
	 * CONNECTED_TO_APP yields TERTIARY_TAMPER only if gatewayLinked, else null.
	 */
	public static DevAspect toDevAspect(@NonNull AuditCode auditCode, boolean gatewayLinked){
		// Only tamper-style codes name a device aspect. Every other code returns null, and toEvt
		// then leaves the aspect unset, except for the battery codes, where toEvt sets
		// BATTERY_LEVEL itself.
		switch(auditCode){
			case READER_TAMPER_ALERT:
				return DevAspect.CRED_READER;

			case MAGNETIC_TAMPER_ALERT:
				return DevAspect.SECONDARY_TAMPER;

			case CONNECTED_TO_APP:
				return gatewayLinked ? DevAspect.TERTIARY_TAMPER : null;

			default:
				return null;
		}
	}

	/**
	 * Same as {@link #toEvtCodeAndSubCode(AuditCode, AuditCode, boolean)} with
	 * gatewayLinked==false.
	 */
	public static EvtCodeAndSubCode toEvtCodeAndSubCode(@NonNull AuditCode auditCode, @CheckForNull AuditCode nextAuditCode){
		// Delegates with gatewayLinked set to false, so CONNECTED_TO_APP maps to EXTERNAL.
		return toEvtCodeAndSubCode(auditCode, nextAuditCode, false);
	}

	/**
	 * CONNECTED_TO_APP yields TAMPER if gatewayLinked, else EXTERNAL.
	 */
	public static EvtCodeAndSubCode toEvtCodeAndSubCode(@NonNull AuditCode auditCode, @CheckForNull AuditCode nextAuditCode, boolean gatewayLinked){
		// The result depends on the audit code alone, with two exceptions: PASSAGE also looks at
		// the next audit, and CONNECTED_TO_APP depends on gatewayLinked. Adding a case here also
		// changes what toEvt records, because only EXTERNAL events get the hex id and description.
		switch(auditCode){
			case LOW_BATTERY:
				return EvtCodeAndSubCode.BATTERY_LOW;
			case CRITICAL_BATTERY:
				return EvtCodeAndSubCode.BATTERY_CRITICAL;
			case BATTERY_LEVEL:
				return EvtCodeAndSubCode.BATTERY_LEVEL;

			case READER_TAMPER_ALERT:
			case MAGNETIC_TAMPER_ALERT:
			case TAMPER_ALERT:
				return EvtCodeAndSubCode.TAMPER;

			case CONNECTED_TO_APP:
				return gatewayLinked ? EvtCodeAndSubCode.TAMPER : EvtCodeAndSubCode.EXTERNAL;

			case PASSAGE:
				//a passage followed by a success is an access grant
				if(nextAuditCode!=null&&nextAuditCode==AuditCode.SUCCESS) return EvtCodeAndSubCode.DOOR_ACCESS_GRANTED;
				return EvtCodeAndSubCode.DOOR_UNLOCKED;
			case SECURED:
				return EvtCodeAndSubCode.DOOR_LOCKED;
			// Lock-state overrides map to door-mode events. The secured override reports the
			// CARD_ONLY mode, passage reports the static unlocked mode, and the two freeze
			// variants report the emergency static modes.
			case LOCK_STATE_OVERRIDE_MOMENTARY_UNLOCK:
				return EvtCodeAndSubCode.MOMENTARY_UNLOCK;
			case LOCK_STATE_OVERRIDE_SECURED:
				return EvtCodeAndSubCode.DOOR_MODE_CARD_ONLY;
			case LOCK_STATE_OVERRIDE_PASSAGE:
				return EvtCodeAndSubCode.DOOR_MODE_STATIC_STATE_UNLOCKED;
			case LOCK_STATE_OVERRIDE_FREEZE_PASSAGE:
				return EvtCodeAndSubCode.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED;
			case LOCK_STATE_OVERRIDE_FREEZE_SECURE:
				return EvtCodeAndSubCode.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED;

			case FORCED_DOOR_ALERT:
				return EvtCodeAndSubCode.DOOR_FORCED;
			case PROPPED_DOOR_EVENT:
				return EvtCodeAndSubCode.DOOR_HELD;

			case REQUEST_TO_EXIT_TRIGGERED:
				return EvtCodeAndSubCode.EXIT_REQUESTED;

			case ACCESS_DENIED_NOT_WITHIN_SCHEDULE:
				// Specific denial reasons keep DOOR_ACCESS_DENIED as the event code and carry the
				// reason in a sub code. Plain ACCESS_DENIED uses the generic constant, which has
				// no reason.
				return EvtCodeAndSubCode.forEvtCodeAndSubCode(EvtCode.DOOR_ACCESS_DENIED, EvtSubCode.ACCESS_DENIED_OUTSIDE_SCHED);
			case ACCESS_DENIED_BEFORE_ACTIVATION_DATE:
				return EvtCodeAndSubCode.forEvtCodeAndSubCode(EvtCode.DOOR_ACCESS_DENIED, EvtSubCode.ACCESS_DENIED_NOT_EFFECTIVE);
			case ACCESS_DENIED_CREDENTIAL_EXPIRED:
				return EvtCodeAndSubCode.forEvtCodeAndSubCode(EvtCode.DOOR_ACCESS_DENIED, EvtSubCode.ACCESS_DENIED_EXPIRED);

			case ACCESS_DENIED:
				return EvtCodeAndSubCode.DOOR_ACCESS_DENIED;
			case ACCESS_BLOCKED:
				return EvtCodeAndSubCode.forEvtCodeAndSubCode(EvtCode.DOOR_ACCESS_DENIED, EvtSubCode.ACCESS_DENIED_INACTIVE);
			case UNKNOWN_CREDENTIAL_PRESENTED:
				return EvtCodeAndSubCode.forEvtCodeAndSubCode(EvtCode.DOOR_ACCESS_DENIED, EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM);

			// Attempts made while the lock is held in a restricted or lockout state are reported
			// as denials, with sub codes naming the static or emergency locked door mode.
			case ACCESS_ATTEMPT_WHILE_IN_RESTRICTED_SECURED:
				return EvtCodeAndSubCode.forEvtCodeAndSubCode(EvtCode.DOOR_ACCESS_DENIED, EvtSubCode.ACCESS_DENIED_DOOR_MODE_STATIC_LOCKED);
			case ACCESS_ATTEMPT_WHILE_IN_LOCKOUT:
				return EvtCodeAndSubCode.forEvtCodeAndSubCode(EvtCode.DOOR_ACCESS_DENIED, EvtSubCode.ACCESS_DENIED_DOOR_MODE_EMERGENCY_STATIC_LOCKED);

			case DEAD_BOLT_EXTENDED:
				return EvtCodeAndSubCode.DEADBOLT_ACTIVE;
			case DEAD_BOLT_RETRACTED:
				return EvtCodeAndSubCode.DEADBOLT_INACTIVE;
			case PRIVACY_ON:
				return EvtCodeAndSubCode.DOOR_LOCAL_PRIVACY;
			case PRIVACY_OFF:
				return EvtCodeAndSubCode.DOOR_LOCAL_NOT_PRIVACY;
			case INTERIOR_PUSH_BUTTON_ACTIVATED:
				return EvtCodeAndSubCode.IPB_PRESSED;
			// Any code not listed, including codes added to AuditCode later, becomes EXTERNAL.
			// toEvt then annotates it with the hex id and the description.
			default:
				return EvtCodeAndSubCode.EXTERNAL;
		}
	}

	/**
	 * Converts a database download status to a comm activity state: DOWNLOAD
	 * while a download is pending, in progress or suspended, else IDLE.
	 */
	public static CommActivityState toCommActivityState(@CheckForNull DatabaseDownloadStatus src){
		// A null status gives null rather than IDLE, so a missing report is not mistaken for an
		// idle device.
		if(src==null) return null;
		// Pending, suspended and in-progress downloads all count as DOWNLOAD activity. Every
		// status not listed maps to IDLE.
		switch(src){
			case PENDING:
			case SUSPENDED:
			case IN_PROGRESS:
				return CommActivityState.DOWNLOAD;
			default:
				return CommActivityState.IDLE;
		}
	}

	/**
	 * @param src Nullable.
	 */
	public static BatteryState toBatteryState(@CheckForNull BatteryStatus src){
		// A null status gives null. A status other than the three listed also gives null rather
		// than a guessed battery state.
		if(src==null) return null;
		switch(src){
			case NORMAL:
				return BatteryState.BATTERY_OK;
			case LOW:
				return BatteryState.BATTERY_LOW;
			case CRITICAL:
				return BatteryState.BATTERY_CRITICAL;
			default:
				return null;
		}
	}

	@NonNull
	public static ScheduleDay toScheduleDay(@NonNull SchedDay src) throws UnconvertableDomainObjectException{
		// Weekdays map one-to-one onto two-letter day codes. Any other SchedDay value reaches the
		// default and throws, and the element conversions treat that as an unconvertible element.
		switch(src){
			case MON:
				return ScheduleDay.MO;
			case TUES:
				return ScheduleDay.TU;
			case WED:
				return ScheduleDay.WE;
			case THUR:
				return ScheduleDay.TH;
			case FRI:
				return ScheduleDay.FR;
			case SAT:
				return ScheduleDay.SA;
			case SUN:
				return ScheduleDay.SU;
			default:
				throw new UnconvertableDomainObjectException("SchedDay: "+src);
		}
	}

	@NonNull
	public static List<CredentialSchedule> toCredentialSchedules(@NonNull Sched src) throws UnconvertableDomainObjectException{
		// The schedule's overall shape is checked first. If that check fails, the exception leaves
		// this method and the caller drops or logs the whole schedule; it is not handled per
		// element.
		SchedHardwareSupport.requireBasicWeeklySched(src);
		final List<CredentialSchedule> result = new ArrayList<>();//never returns null

		// A schedule that is not marked for access contributes nothing. It returns an empty list,
		// not null, so callers can add its entries or read its size without a null check.
		if(!SchedUses.getAccess(src.getUses())){
			if(logger.isTraceEnabled()) logger.trace(Logging.logPrefix(src)+"toCredentialSchedules: "+Logging.toRefString(src)+": !uses.access, returning empty list, uses="+src.getUses());
			return result;
		}

		// Elements come back sorted from DbFacade. The entries therefore, and the ids that callers
		// hand out to them in list order, are stable from one build to the next.
		for(SchedElement e : DbFacade.getSortedElements(src)){
			try{
				// Each element becomes exactly one CredentialSchedule. A skipped element is
				// dropped without a log entry; an unconvertible one is logged with the schedule
				// reference and dropped; in both cases the loop goes on to the next element.
				result.add(toCredentialSchedule(e));
			}catch(SkipDomainObjectException ex){
				continue;// unsupported, save log spam
			}catch(UnconvertableDomainObjectException ex){
				logger.warn(new SchedRef(src)+": "+ex);
			}
		}

		return result;
	}

	@NonNull
	public static List<CredentialSchedule> toCredentialSchedules(@NonNull List<Sched> src, @NonNull SchedsMap schedsMap, final boolean limitToMaxCredentialSchedulesPerDevice) throws UnconvertableDomainObjectException{
		// The returned list and schedsMap are filled together. The entry at list position p,
		// counting from zero, always has schedule id p+1, and buildDbRequest relies on that when
		// it keeps or drops schedules by id.
		final List<CredentialSchedule> result = new ArrayList<>();//never returns null

		// index holds the next 1-based schedule id to hand out. It stays equal to result.size()+1,
		// because each id handed out is matched by exactly one added entry.
		int index = 1;

		/*
		 * The explicit 24x7 schedule goes first, at SchedsMap.alwaysIndex.
		 */

		final Sched always = CommonScheds.EXPLICIT_24_7();
		always.getUses().setAccess(true);
		List<CredentialSchedule> resultThisSched = toCredentialSchedules(always);
		// The always schedule must turn into exactly one entry, because only id 1 is reserved for
		// it. Anything else is treated as a programming error and aborts the whole build with a
		// RuntimeException.
		if(resultThisSched.size()!=1) throw new RuntimeException("Expected 1 result for always: "+resultThisSched.size());

		// Id 1 is now taken by the always schedule, so the schedules from src start at id 2.
		index++;
		result.addAll(resultThisSched);

		for(Sched sched : src){
			if(logger.isTraceEnabled()) logger.trace(Logging.logPrefix(sched)+"toCredentialSchedules: considering "+Logging.toRefString(sched));

			try{
				// A schedule not used for access gets no ids and no map entry. Credentials whose
				// access runs through such a schedule find nothing for it in schedsMap.
				if(!SchedUses.getAccess(sched.getUses())){
					if(logger.isTraceEnabled()) logger.trace(Logging.logPrefix(sched)+"toCredentialSchedules: "+Logging.toRefString(sched)+": !uses.access, skipping, uses="+sched.getUses());
					continue;
				}

				resultThisSched = toCredentialSchedules(sched);
				if(logger.isTraceEnabled()) logger.trace(Logging.logPrefix(sched)+"toCredentialSchedules: "+Logging.toRefString(sched)+": toCredentialSchedules returned list of size "+resultThisSched.size());

				// Ids are handed out one after another, one per converted element. With the limit
				// on, handing out stops once index would pass 16. For example, a three-element
				// schedule that arrives when index is 15 gets {15,16}, and its third element is
				// dropped with a warning.
				final Set<Integer> indices = new TreeSet<>();
				for(int i = 0; i<resultThisSched.size(); i++){
					if(index>Domain2AllegionEngage.MAX_CREDENTIAL_SCHEDULES_PER_DEVICE&&limitToMaxCredentialSchedulesPerDevice){
						logger.warn(Logging.logPrefix(sched)+"toCredentialSchedules: Unable to add all "+resultThisSched.size()+" element(s) from "+new SchedRef(sched)+" reached MAX_CREDENTIAL_SCHEDULES_PER_DEVICE="+Domain2AllegionEngage.MAX_CREDENTIAL_SCHEDULES_PER_DEVICE);
						break;
					}
					indices.add(index++);
				}
				// The map entry is written even when the schedule got fewer ids than it has
				// elements, or no ids at all. An empty set means toUserRecord adds nothing for
				// that schedule.
				schedsMap.map.put(sched.getUnid(), indices);

				// Only as many entries as ids were handed out are copied, taken from the front of
				// the element list. This keeps list position and id lined up for the next
				// schedule.
				final int numCredentialScheduleToIncludeInResult = indices.size();
				int numCredentialSchedulesIncludedInResult = 0;
				for(CredentialSchedule credentialSchedule : resultThisSched){
					if(numCredentialSchedulesIncludedInResult>=numCredentialScheduleToIncludeInResult){
						//only the elements that got an index are included
						if(logger.isTraceEnabled()) logger.trace(Logging.logPrefix(sched)+"toCredentialSchedules: "+Logging.toRefString(sched)+": numCredentialScheduleToIncludeInResult exceeded");
						break;
					}
					result.add(credentialSchedule);
					numCredentialSchedulesIncludedInResult++;
				}

			}catch(SkipDomainObjectException ex){
				if(logger.isTraceEnabled()) logger.trace(Logging.logPrefix(sched)+"toCredentialSchedules: "+Logging.toRefString(sched)+": "+ex);
				continue;// unsupported, save log spam
			}catch(UnconvertableDomainObjectException ex){
				logger.warn(""+ex);
			}
		}
		return result;
	}

	@NonNull
	public static CredentialSchedule toCredentialSchedule(@NonNull SchedElement src) throws UnconvertableDomainObjectException{
		CredentialSchedule result;

		// Start and stop are both required, because the device entry is a start time plus a
		// length. A missing one makes the element unconvertible instead of guessing whole-day
		// bounds.
		final Time start = src.getStart();
		if(start==null) throw new UnconvertableDomainObjectException("Missing: start");
		final Time stop = src.getStop();
		if(stop==null) throw new UnconvertableDomainObjectException("Missing: stop");

		final int startHour = Dates.extractHours(start);
		final int startMinute = Dates.extractMinutes(start);
		final int stopHour = Dates.extractHours(stop);
		final int stopMinute = Dates.extractMinutes(stop);
		final int stopSecond = Dates.extractSeconds(stop);

		// Only hours and minutes are compared. For example, 08:00:30 to 08:00:45 counts as "start
		// equals stop" and is rejected. Seconds matter only for the last-minute rule below.
		if(startHour>stopHour||(startHour==stopHour&&startMinute>stopMinute)) throw new UnconvertableDomainObjectException("start after stop");
		else if(startHour==stopHour&&startMinute==stopMinute) throw new UnconvertableDomainObjectException("start equals stop");

		// Minutes since midnight. For example, 08:15 gives 495 and 17:00 gives 1020, a difference
		// of 525 minutes.
		final int startMinuteOfDay = startHour*60+startMinute;
		final int stopMinuteOfDay = stopHour*60+stopMinute;
		int lengthInMinutes = stopMinuteOfDay-startMinuteOfDay;

		/*
		 * A stop at second 59 includes its whole last minute.
		 */
		if(stopSecond==59){
			// Example: 08:00 to 16:59:59 gives 539 + 1 = 540 minutes, the same as 08:00 to
			// 17:00:00. A stop at any other second keeps the plain difference.
			lengthInMinutes++;
		}

		// The length is clamped to 1..1439 minutes. A full day, 00:00 to 23:59:59, computes 1440
		// and is cut to 1439.
		if(lengthInMinutes<1){
			lengthInMinutes = 1;
		}else if(lengthInMinutes>Domain2AllegionEngage.MAX_CREDENTIAL_SCHEDULE_LENGTH_IN_MINUTES){
			lengthInMinutes = Domain2AllegionEngage.MAX_CREDENTIAL_SCHEDULE_LENGTH_IN_MINUTES;
		}

		result = new CredentialSchedule();
		result.days = new ArrayList<>();
		//put the copy in sorted order.
		for(SchedDay srcSchedDay : new TreeSet<SchedDay>(src.getSchedDays())){
			result.days.add(toScheduleDay(srcSchedDay));
		}

		// The device stores start hour, start minute and a length in minutes. Any seconds on the
		// start time are dropped here.
		result.startHour = startHour;
		result.startMinute = startMinute;
		result.length = lengthInMinutes;

		return result;
	}

//---------------------	
//
//Overall Requirements
//
//---------------------	
	
	static final boolean SUPPORT_PIN = false; //PIN support is disabled
	static final boolean SUPPORT_PIN_ONLY = false;
	static final boolean SUPPORT_SUPERVISED_CREDENTIALS = false;
	
	static final int ALWAYS_CREDENTIAL_SCHEDULE_INDEX = 1;
	static final boolean CHOOSE_FIRST_AVAILABLE_DATA_LAYOUT_FOR_ANY_DATA_LAYOUT = true;
	
	/**
	 * In milliseconds. toConfig rounds it up to whole seconds, which gives a relock time of 3
	 * seconds when the door has no strike time set.
	 */
	static final int DEFAULT_STRIKE_TIME = 3000;
	/**
	 * In milliseconds. It becomes a door-prop delay of 20 seconds when the door has no held time
	 * set.
	 */
	static final int DEFAULT_HELD_TIME = 20000;
	/**
	 * In milliseconds. It becomes an extended (ADA) delay of 30 seconds when the door has no
	 * extended strike time set.
	 */
	static final int DEFAULT_EXT_STRIKE_TIME = 30000;
	
	/**
	 * Upper limit for the door-prop delay, in seconds. Any held time above 254000 ms rounds up to
	 * 255 or more and is cut to 254.
	 */
	static final int MAX_DOOR_HELD_TIME_SECS = 254;
		
	static final boolean DEFAULT_ENABLE_AUDITS = true;
	
		
//--------------------------
//
//Auto Unlock
//
//--------------------------

	public static List<AutoUnlock> toAutoUnlocks(@NonNull ScheduledDoorModePolicy src, @NonNull DoorModeType defaultDoorModeType) throws UnconvertableDomainObjectException {
		// The policy must have a schedule. Without one, nothing in the policy can be converted,
		// and the whole policy fails instead of single elements being skipped.
		Sched sched = src.getSched();
		if (sched == null) {
			throw new UnconvertableDomainObjectException("No Sched");
		}		
		
		// A schedule whose multiLevel flag is null or false is single-level: every element uses
		// the policy's door mode while it is active. A multi-level schedule takes the mode per
		// element from its level mappings instead.
		if (!NullSafe.equals(sched.getMultiLevel(), true)) {
			DoorModeType doorModeType_Active = src.getDoorModeType();
			if (doorModeType_Active == null) {
				throw new UnconvertableDomainObjectException("No DoorModeType");
			}
			return toAutoUnlocks(sched, doorModeType_Active, defaultDoorModeType);
		}
		
		else {
			return toAutoUnlocks_MultiLevel(sched, defaultDoorModeType);
		}
	}
	
	
	@NonNull
	public static List<AutoUnlock> toAutoUnlocks(@NonNull Sched src,
			@NonNull DoorModeType doorModeType_Active,
			@NonNull DoorModeType doorModeType_Inactive
			) throws UnconvertableDomainObjectException
	{
		// The schedule's shape is checked before any element. A failure leaves this method, so the
		// caller gets no auto-unlocks at all for this schedule.
		SchedHardwareSupport.requireBasicWeeklySched(src);
		
		List<AutoUnlock> result = new ArrayList<AutoUnlock>();
		// Each element gives a pair of entries: one at its start that switches into the active
		// mode, and one at its stop that switches back to the inactive mode.
		for (SchedElement e : DbFacade.getSortedElements(src)) {
			try {
				// Both halves are built before anything is added. If either throws, for example
				// because a locked mode makes toAutoUnlockAction skip, neither half reaches the
				// list, so there is never an unmatched start.
				AutoUnlock autoUnlock_Active = toAutoUnlock(e, true, doorModeType_Active);
				AutoUnlock autoUnlock_Inactive = toAutoUnlock(e, false, doorModeType_Inactive);
				
				//skip the autoUnlock, which would make the list too big
				if ( result.size() + 2 >= MAX_AUTO_UNLOCK_SCHEDULES_PER_DEVICE ) {
					logger.warn("Unable to add all elements from " + new SchedRef(src) + " reached MAX_AUTO_UNLOCK_SCHEDULES_PER_DEVICE=16");
					break;
				}
				
				result.add(autoUnlock_Active);
				result.add(autoUnlock_Inactive);
			}
			
			catch (SkipDomainObjectException ex) {
				//do nothing, skip the object
			}
			catch (UnconvertableDomainObjectException ex) {
				logger.warn("" + ex);
			}
		}
		return result;
	}
	
	
	@NonNull
	public static List<AutoUnlock> toAutoUnlocks_MultiLevel(@NonNull Sched src,
			@NonNull DoorModeType defaultDoorModeType
			) throws UnconvertableDomainObjectException
	{
		SchedHardwareSupport.requireBasicWeeklySched(src);
		
		List<AutoUnlock> result = new ArrayList<AutoUnlock>();
		for (SchedElement e : DbFacade.getSortedElements(src)) {
			try {
				// Each element must name a level that is mapped and that carries a door mode. A
				// broken link makes only that element unconvertible; it is logged below, and the
				// other elements still convert.
				Integer level = e.getLevel();
				if (level == null) {
					throw new UnconvertableDomainObjectException("No level");
				}
				
				SchedLevel schedLevel = src.getLevelMappings().get(level);
				if (schedLevel == null) {
					throw new UnconvertableDomainObjectException("No SchedLevel for level: " + level);
				}
				
				DoorModeType doorModeType_Active = schedLevel.getDoorModeType();
				if (doorModeType_Active == null) {
					throw new UnconvertableDomainObjectException("No DoorModeType for level: " + level);
				}
				
				AutoUnlock autoUnlock_Active = toAutoUnlock(e, true, doorModeType_Active);
				// The inactive half always switches back to the caller's default mode, never to
				// another level's mode, so separate level changes are not chained together.
				AutoUnlock autoUnlock_Inactive = toAutoUnlock(e, false, defaultDoorModeType);
				
				//skip the autoUnlock, which would make the list too big
				if ( result.size() + 2 >= MAX_AUTO_UNLOCK_SCHEDULES_PER_DEVICE ) {
					logger.warn("Unable to add all elements from " + new SchedRef(src) + " reached MAX_AUTO_UNLOCK_SCHEDULES_PER_DEVICE=16");
					break;
				}
				
				result.add(autoUnlock_Active);
				result.add(autoUnlock_Inactive);
			}
			
			catch (SkipDomainObjectException ex) {
				//do nothing, skip the object
			}
			catch (UnconvertableDomainObjectException ex) {
				logger.warn("" + ex);
			}
		}
		return result;
	}
	
	
	@NonNull
	public static AutoUnlock toAutoUnlock(@NonNull SchedElement src,
			boolean onActive,
			@NonNull DoorModeType doorModeType
			) throws UnconvertableDomainObjectException
	{
		// An element with no days is skipped rather than rejected. It is dropped without a
		// warning, and its partner half is never built.
		if ( src.getSchedDays().isEmpty() ) {
			throw new SkipDomainObjectException("no SchedDays");
		}
		
		Time start = src.getStart();
		if (start == null) {
			throw new UnconvertableDomainObjectException("Missing: start");
		}
		
		Time stop = src.getStop();
		if (stop == null) {
			throw new UnconvertableDomainObjectException("Missing: stop");
		}
		
		int startHour = Dates.extractHours(start);
		int startMinute = Dates.extractMinutes(start);
		
		int stopHour = Dates.extractHours(stop);
		int stopMinute = Dates.extractMinutes(stop);
		int stopSecond = Dates.extractSeconds(stop);
		// A stop at second 59 is moved up to the next whole minute, except 23:59:59, which has no
		// next minute in the same day. For example, 16:59:59 becomes 17:00 and 11:30:59 becomes
		// 11:31.
		if ( stopSecond == 59 && (stopMinute != 59 || stopHour != 23) ) {
			stopSecond = 0;
			stopMinute++;
			if (stopMinute > 59) {
				stopMinute = 0;
				stopHour++;
			}
		}
		
		// After that move, start must be strictly before stop at minute precision. Equal or
		// reversed times make the element unconvertible.
		if (!(startHour < stopHour || (startHour == stopHour && startMinute <= stopMinute))) {
			throw new UnconvertableDomainObjectException("start after stop");
		}
		if (startHour == stopHour && startMinute == stopMinute) {
			throw new UnconvertableDomainObjectException("start equals stop");			
		}
		
		AutoUnlock result = new AutoUnlock();
		
		result.days = new ArrayList<>();
		// The TreeSet sorts the days and removes duplicates, so each day appears once in the
		// entry.
		for (SchedDay srcSchedDay : new TreeSet<>(src.getSchedDays())) { //sorted and without duplicates
			result.days.add(toScheduleDay(srcSchedDay));
		}
		
		// onActive picks the boundary the entry fires at: the element's start when entering the
		// mode, or its stop, after the move above, when leaving it.
		if (onActive) {
			result.startHour = startHour;
			result.startMinute = startMinute;
		}
		else {
			result.startHour = stopHour;
			result.startMinute = stopMinute;
		}
		
		// The locked modes make toAutoUnlockAction throw a skip, because auto-unlock actions
		// cannot express them. Such elements are dropped quietly by the callers.
		result.action = toAutoUnlockAction(doorModeType);
		
		
		return result;
	}
	

//--------------------------
//
//Holiday
//
//--------------------------
	
	public static List<Holiday> toHolidays(@NonNull ScheduledDoorModePolicy src, @CheckForNull HolCal holCal, @NonNull DoorModeType defaultDoorModeType) throws UnconvertableDomainObjectException {
		// The policy must have a schedule. This is checked before the calendar, so a policy
		// without a schedule fails even when there is no calendar.
		Sched sched = src.getSched();
		if (sched == null) {
			throw new UnconvertableDomainObjectException("No Sched");
		}

		List<Holiday> result = new ArrayList<Holiday>();
		// No calendar means no holidays. The result is an empty list rather than null.
		if (holCal == null) {
			return result;
		}

		// Holidays sorted by month and day, ignoring the year. Within each year of the loop below
		// they are considered in calendar order, which decides which ones survive when the size
		// limit is reached.
		List<Hol> hols = DbFacade.getSortedElements_IgnoreYear(holCal);
		if ( hols.isEmpty() ) { //assertion: hols not null
			return result;
		}
		
		// config for this year and the next 10 years
		
		long now = System.currentTimeMillis();
		// now is taken once, so every holiday in this run is compared against the same instant.
		DateTime nowDateTime = new DateTime(now);
		
		Date today = new Date(now);
		int thisYear = Dates.extractYear(today);
		// Covers the current year and the ten years after it, eleven years in all, one pass over
		// the holiday list per year.
		for ( int yearOffset = 0; yearOffset <= MAX_YEARS_IN_FUTURE_FOR_HOLIDAYS; yearOffset++) {
			int year = thisYear + yearOffset;
			
			for (Hol hol : hols) {
				int holYear = Dates.extractYear(hol.getDate());
				// A holiday dated later than the year being filled cannot occur in that year,
				// whether or not it repeats.
				if ( holYear > year ) {
					continue;
				}
				
				int i;
				
				// A repeating holiday occurs every year from its own year on. numYearsRepeat, when
				// set, ends it after that many more years. For example, a holiday in year Y with
				// numYearsRepeat 3 appears in Y through Y+3 and is skipped from Y+4.
				if (hol.isRepeat()) {
					if ( hol.getNumYearsRepeat() != null ) {
						if ( holYear + hol.getNumYearsRepeat() < year ) {
							//does not repeat more than X times, skip
							continue;
						}
					}
					
					// i is the number of years added to the stored date. A non-repeating holiday
					// gets 0, and only its own year qualifies.
					i = year - holYear;
				}
				else if ( holYear == year ) {
					i = 0;
				}
				else {
					//does not repeat, not this year, skip it
					continue;
				}
				
				
				DateTime holDateTime = new DateTime(hol.getDate());
				holDateTime = holDateTime.plusYears(i);
				// Occurrences more than one day before now are dropped. The one-day margin keeps
				// an occurrence dated today even though its midnight has already passed.
				if (holDateTime.isBefore(nowDateTime.minusDays(1))) {
					//don't consider a holiday, which is definitely before today
					continue;
				}
				
				
				//skip the hol, which would make the list too big
				if ( result.size() + 1 >= MAX_HOLIDAYS_PER_DEVICE ) {
					logger.warn("Unable to add all elements from " + new SchedRef(sched) + " reached MAX_HOLIDAYS_PER_DEVICE=32");
					break;
				}
				
				
				// Same single-level versus multi-level split as toAutoUnlocks. The helpers append
				// straight into result, which is why it is passed in rather than returned.
				if (!NullSafe.equals(sched.getMultiLevel(), true)) {
					DoorModeType doorModeType_Active = src.getDoorModeType();
					if (doorModeType_Active == null) {
						throw new UnconvertableDomainObjectException("No DoorModeType");
					}
					toHolidays(sched, hol, i, doorModeType_Active, defaultDoorModeType, result);
				}
				
				else {
					toHolidays_MultiLevel(sched, hol, i, defaultDoorModeType, result);
				}
			}
		}
		return result;
	}

	
	
	public static void toHolidays(@NonNull Sched src, @NonNull Hol hol, int plusYears,
			@NonNull DoorModeType doorModeType_Active,
			@NonNull DoorModeType doorModeType_Inactive,
			@NonNull List<Holiday> result
			) throws UnconvertableDomainObjectException
	{
		// anyApplies records whether any element covered this holiday. If none did, a whole-day
		// entry with the inactive mode is added, so the holiday still gets an entry.
		boolean anyApplies = false;
		
		// The shape check runs once per holiday occurrence, because this method is called for
		// every holiday in every year.
		SchedHardwareSupport.requireBasicWeeklySched(src);
		// Elements are taken in getElements order, not sorted as in the auto-unlock conversion.
		// When the limit cuts in, which elements are kept depends on that order.
		for (SchedElement e : src.getElements()) {
			try {
				// Only elements flagged for holidays whose holiday types match this holiday
				// produce entries; see appliesOnHol.
				if (!appliesOnHol(e, hol)) {
					continue;
				}
				
				// The entry is built before the limit check, so a conversion failure is logged
				// even when the list is already full.
				Holiday holiday = toHoliday(e, hol, plusYears, doorModeType_Active);
				
				//skip the hol, which would make the list too big
				if ( result.size() + 1 >= MAX_HOLIDAYS_PER_DEVICE ) {
					logger.warn("Unable to add all elements from " + new SchedRef(src) + " reached MAX_HOLIDAYS_PER_DEVICE=32");
					return;
				}
				
				result.add(holiday);
				anyApplies = true;
			}
				
			catch (SkipDomainObjectException ex) {
				// A skipped element leaves anyApplies unchanged. An unconvertible one is logged
				// and also does not count, so a holiday whose only matching element fails still
				// gets the fallback.
				continue; //do nothing, skip the object
			}
			catch (UnconvertableDomainObjectException ex) {
				logger.warn("" + ex);
			}
		}
		
		if (!anyApplies) {
			try {
				// A made-up element covering the whole day, 00:00:00 to 23:59:59. toHoliday keeps
				// the stop as it is, because 23:59:59 is never moved up.
				SchedElement e = new SchedElement();
				e.setStart(Time.valueOf("00:00:00"));
				e.setStop(Time.valueOf("23:59:59"));
				e.setHolidays(true);
				
				// Uses the inactive mode, so on this holiday the door is given the caller's
				// default behaviour for the whole day.
				Holiday holiday = toHoliday(e, hol, plusYears, doorModeType_Inactive);
				
				//skip the hol, which would make the list too big
				if ( result.size() + 1 >= MAX_HOLIDAYS_PER_DEVICE ) {
					logger.warn("Unable to add all elements from " + new SchedRef(src) + " reached MAX_HOLIDAYS_PER_DEVICE=32");
					return;
				}
				
				result.add(holiday);
			}
			
			catch (SkipDomainObjectException e) {
				
			}
			catch (UnconvertableDomainObjectException ex) {
				logger.warn("" + ex);
			}
		}
	}

	@NonNull
	public static void toHolidays_MultiLevel(@NonNull Sched src, @NonNull Hol hol, int plusYears,
			@NonNull DoorModeType defaultDoorModeType,
			@NonNull List<Holiday> result
			) throws UnconvertableDomainObjectException
	{
		boolean anyApplies = false;
		
		SchedHardwareSupport.requireBasicWeeklySched(src);
		for (SchedElement e : src.getElements()) {
			try {
				if (!appliesOnHol(e, hol)) {
					continue;
				}
				
				// Level lookup as in toAutoUnlocks_MultiLevel. A missing level, mapping or door
				// mode makes only this element unconvertible and does not set anyApplies.
				Integer level = e.getLevel();
				if (level == null) {
					throw new UnconvertableDomainObjectException("No level");
				}
				
				SchedLevel schedLevel = src.getLevelMappings().get(level);
				if (schedLevel == null) {
					throw new UnconvertableDomainObjectException("No SchedLevel for level: " + level);
				}
				
				DoorModeType doorModeType_Active = schedLevel.getDoorModeType();
				if (doorModeType_Active == null) {
					throw new UnconvertableDomainObjectException("No DoorModeType for level: " + level);
				}
				
				Holiday holiday = toHoliday(e, hol, plusYears, doorModeType_Active);
				
				//skip the hol, which would make the list too big
				if ( result.size() + 1 >= MAX_HOLIDAYS_PER_DEVICE ) {
					logger.warn("Unable to add all elements from " + new SchedRef(src) + " reached MAX_HOLIDAYS_PER_DEVICE=32");
					return;
				}
				
				result.add(holiday);
				anyApplies = true;
			}
				
			catch (SkipDomainObjectException ex) {
				continue; //do nothing, skip the object
			}
			catch (UnconvertableDomainObjectException ex) {
				logger.warn("" + ex);
			}
		}
		
		if (!anyApplies) {
			try {
				SchedElement e = new SchedElement();
				e.setStart(Time.valueOf("00:00:00"));
				e.setStop(Time.valueOf("23:59:59"));
				e.setHolidays(true);
				
				// The fallback uses the caller's default mode, because there is no level to take a
				// mode from.
				Holiday holiday = toHoliday(e, hol, plusYears, defaultDoorModeType);
				
				//skip the hol, which would make the list too big
				if ( result.size() + 1 >= MAX_HOLIDAYS_PER_DEVICE ) {
					logger.warn("Unable to add all elements from " + new SchedRef(src) + " reached MAX_HOLIDAYS_PER_DEVICE=32");
					return;
				}
				
				result.add(holiday);
			}
			
			catch (SkipDomainObjectException e) {
				
			}
			catch (UnconvertableDomainObjectException ex) {
				logger.warn("" + ex);
			}
		}
	}
	
	
	static boolean appliesOnHol(@NonNull SchedElement e, @NonNull Hol hol) {
		// Elements not flagged for holidays never apply, whatever their holiday types.
		if (!e.isHolidays()) {
			return false;
		}
		else if (e.getHolTypes().isEmpty()) {
			return true;
		}
		else if (hol.isAllHolTypes()) {
			return true;
		}
		else {
			// Otherwise the element and the holiday must share at least one type, as decided by
			// RestrictionEvaluator.matchAnyHolType.
			return RestrictionEvaluator.matchAnyHolType(e, hol.getHolTypes());
		}		
	}
	
	@NonNull
	public static Holiday toHoliday(@NonNull SchedElement src, @NonNull Hol hol, int plusYears,
			@NonNull DoorModeType doorModeType
			) throws UnconvertableDomainObjectException
	{
		// A missing start or stop defaults to the bounds of the day, so an element without times
		// covers the whole holiday. Unlike toAutoUnlock and toCredentialSchedule, missing times
		// are not an error here.
		Time start = src.getStart();
		if (start == null) {
			start = Dates.buildSqlTime(0, 0, 0);
		}
		
		Time stop = src.getStop();
		if (stop == null) {
			stop = Dates.buildSqlTime(23, 59, 59);
		}
		
		
		int startHour = Dates.extractHours(start);
		int startMinute = Dates.extractMinutes(start);
		int startSecond = Dates.extractSeconds(start);
		
		int stopHour = Dates.extractHours(stop);
		int stopMinute = Dates.extractMinutes(stop);
		int stopSecond = Dates.extractSeconds(stop);
		// Same moving-up of stops at second 59 as toAutoUnlock. For example, 11:59:59 becomes
		// 12:00:00, while 23:59:59 is kept.
		if ( stopSecond == 59 && (stopMinute != 59 || stopHour != 23) ) {
			stopSecond = 0;
			stopMinute++;
			if (stopMinute > 59) {
				stopMinute = 0;
				stopHour++;
			}
		}
		
		// After the move, start must be strictly before stop at minute precision, or the element
		// is unconvertible.
		if (!(startHour < stopHour || (startHour == stopHour && startMinute <= stopMinute))) {
			throw new UnconvertableDomainObjectException("start after stop");
		}
		if (startHour == stopHour && startMinute == stopMinute) {
			throw new UnconvertableDomainObjectException("start equals stop");			
		}
		
		// The start keeps its seconds. The stop has seconds 0 after a move, and keeps 59 only for
		// 23:59:59.
		Time startTime = Dates.buildSqlTime(startHour, startMinute, startSecond);
		Time stopTime = Dates.buildSqlTime(stopHour, stopMinute, stopSecond);
		
		// The holiday's month and day are kept and its year is shifted by plusYears. For example,
		// a holiday stored in year Y with plusYears 2 is written out for year Y+2.
		Date holDate = hol.getDate();
		int year = Dates.extractYear(holDate) + plusYears;
		int month = Dates.extractMonth(holDate);
		int day = Dates.extractDay(holDate);
		Date holDateToUse = Dates.buildSqlDate(year, month, day);
		
		
		Holiday result = new Holiday();
		// Both ends use the same date, so each entry covers part or all of a single day.
		result.startDateTime = new EngageDateTime(holDateToUse, startTime, true);
		result.endDateTime = new EngageDateTime(holDateToUse, stopTime, true);
		result.action = toHolidayAction(doorModeType);
		return result;
	}
	
//--------------------------
//
//Custom
//
//--------------------------
	
	static CredentialFunction toCredentialFunction(@NonNull CommandCredTemplateType src) throws UnconvertableDomainObjectException {
		// Command templates map to device functions. The toggle variants for emergency locked and
		// for blocked card-only both map to FREEZE. Any other template type is rejected, and
		// toUserRecord lets that rejection leave the method.
		switch (src) {
			case TEST: return CredentialFunction.RUN_DIAGNOSTICS;
			case DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED: return CredentialFunction.LOCKDOWN;
			case DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED_TOGGLE: return CredentialFunction.FREEZE;
			case DOOR_MODE_BLOCKED_CARD_ONLY_TOGGLE: return CredentialFunction.FREEZE;
			case DOOR_MODE_STATIC_STATE_UNLOCKED_TOGGLE: return CredentialFunction.TOGGLE;
			case RESYNC: return CredentialFunction.UPDATE_FROM_SERVER;
			default: throw new UnconvertableDomainObjectException("CommandCredTemplateType: " + src);
		}
	}

	/**
	 * <p>The earliest allowed activation date.</p>
	 */
	static final EngageDateTime USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME;

	/**
	 * <p>The latest allowed expiration date (which is also used if the credential has no expiration date).</p>
	 */
	static final EngageDateTime USER_RECORD_NO_EXPIRATION_DATE_TIME;

	/**
	 * Both bounds are parsed once, at class load, from fixed 14-digit strings. toUserRecord clamps
	 * activation and expiration into the range between them.
	 */
	static
	{
		// initialize static bounds

		USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME = new EngageDateTime("20100101000000");

		USER_RECORD_NO_EXPIRATION_DATE_TIME = new EngageDateTime("21351231235959");
	}

	/**
	 * @param src
	 *            the source Cred
	 * @param deviceHqTimeZone
	 *            the {@link DateTimeZone} used for the activation and expiration dates
	 * @param siteKeyBytes
	 *            the site key.
	 * @param door
	 *            the device
	 * @param defaultSchedsIndices
	 *            schedUnids mapped to their schedule indices
	 * @param dataLayouts
	 *            the IDataLayouts from the ServiceDevice
	 * @param dataLayoutIndex
	 *            which data layout (fmt) index this is
	 * @param userIdTracker
	 *            user id generator and tracker -- should be created per ServiceDevice
	 * @return never {@code null}
	 * @throws UnconvertableDomainObjectException
	 */
	@NonNull
	@SuppressFBWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
	public static SortableUserRecord toUserRecord(@NonNull Cred src, @NonNull DateTimeZone deviceHqTimeZone, @NonNull byte[] siteKeyBytes, @NonNull Door door, @NonNull SchedsMap defaultSchedsIndices, @NonNull List<DataLayout> dataLayouts, int dataLayoutIndex, @NonNull UserIdTracker userIdTracker, DateTime now) throws UnconvertableDomainObjectException
	{
		// Only credentials whose allowed privilege types include door access are converted.
		// Others, including those with no privilege types at all, are skipped quietly.
		if (src.getAllowedPrivTypes() != null && NullSafe.equals(src.getAllowedPrivTypes().getDoor(), true))
		{
			// continue
		}
		else
		{
			throw new SkipDomainObjectException("!allowedPrivTypes.door");
		}

		// The PIN is read only to choose the reason for skipping a credential that has no card
		// number. PIN-only records are never produced.
		String pin = DbFacade.getPin(src);

		CardPin cardPin = src.getCardPin();
		if (cardPin == null)
		{
			throw new SkipDomainObjectException("no cardPin");
		}

		// PIN-only command cred (COMMAND_CODE) not supported
		final BigInteger credNum = cardPin.getCredNum();
		// Command-code credentials are checked before the number checks, so they are skipped with
		// their own reason even when they have a card number.
		if (src.getLifecycle() == CredLifecycle.COMMAND_CODE)
		{
			throw new SkipDomainObjectException("PIN-only command cred (COMMAND_CODE) not supported");
		}
		// no credNum or pin
		else if (NullSafe.isNullOrBlank(pin) && credNum == null)
		{
			throw new SkipDomainObjectException("No credNum or pin");
		}
		// no credNum, SUPPORT_PIN_ONLY=false
		else if (credNum == null)
		{
			throw new SkipDomainObjectException("No credNum, SUPPORT_PIN_ONLY=false");
		}

		// The access modifiers supply the extended-door-time flag, which becomes adaEnable, and
		// the privacy-exempt flag used below. A null flag counts as false.
		final DoorAccessModifiers doorAccessModifiers = AccessTransaction.getDoorAccessModifiers(src);

		final UserRecord result = new UserRecord();

		result.adaEnable = NullSafe.equals(doorAccessModifiers.getExtDoorTime(), true);

		// Order in which the function is chosen: a command credential takes its function from its
		// template; otherwise privacy exemption gives PASSTHRU; otherwise NORMAL. A command
		// credential with no behaviour or no template type is skipped.
		if (src.getLifecycle() == CredLifecycle.COMMAND)
		{
			final CredCommandBehavior commandBehavior = src.getCommandBehavior();
			if (commandBehavior == null)
			{
				throw new SkipDomainObjectException("No CredCommandBehavior");
			}

			final CommandCredTemplateType commandCredTemplateType = commandBehavior.getCommandCredTemplateType();
			if (commandCredTemplateType == null)
			{
				throw new SkipDomainObjectException("No CommandCredTemplateType");
			}

			result.function = Domain2AllegionEngage.toCredentialFunction(commandCredTemplateType);
		}
		else if (NullSafe.equals(doorAccessModifiers.getPrivacyExempt(), true))
		{
			result.function = CredentialFunction.PASSTHRU;
		}
		else
		{
			result.function = CredentialFunction.NORMAL;
		}

		result.credentialSchedules = new ArrayList<Integer>();

		// Access schedules are worked out against the now passed in by the caller. buildDbRequest
		// passes one instant for every credential, so all records in one build agree on timing.
		final SchedsOrAlways schedsOrAlways = SchedsOrAlways.getAccessGrantedScheds(src, door, now);
		// "Always" access uses only the reserved id 1. Otherwise the union of the ids of every
		// schedule that grants access is used, and "never" leaves the list empty.
		if (schedsOrAlways.always)
		{
			result.credentialSchedules.add(SchedsMap.alwaysIndex);
		}
		else if (!schedsOrAlways.isNever())
		{
			if (logger.isTraceEnabled())
			{
				logger.trace(Logging.logPrefix(src) + "toUserRecord: " + Logging.toRefString(src) + ": schedsOrAlways: " + schedsOrAlways);
			}

			// The TreeSet merges duplicates and keeps the ids ascending. For example, schedules
			// mapped to {2,3} and {3,5} give [2,3,5].
			final Set<Integer> indices = new TreeSet<Integer>();
			for (int schedUnid : schedsOrAlways.schedUnids)
			{
				final Set<Integer> indicesThisSched = defaultSchedsIndices.map.get(schedUnid);
				// A schedule missing from the map, for example one not used for access,
				// contributes nothing. If none match, the list stays empty and the record is
				// blocked below.
				if (indicesThisSched != null)
				{
					indices.addAll(indicesThisSched);
					if (logger.isTraceEnabled())
					{
						logger.trace(Logging.logPrefix(src) + "toUserRecord: " + Logging.toRefString(src) + ": schedUnid=" + schedUnid + " -> indicesThisSched=" + indicesThisSched);
					}
				}
				else
				{
					if (logger.isTraceEnabled())
					{
						logger.trace(Logging.logPrefix(src) + "toUserRecord: " + Logging.toRefString(src) + ": schedUnid=" + schedUnid + " not found in schedsMap");
					}
				}
			}

			if (logger.isTraceEnabled())
			{
				logger.trace(Logging.logPrefix(src) + "toUserRecord: " + Logging.toRefString(src) + ": schedule indices: " + indices);
			}

			if (!indices.isEmpty())
			{
				result.credentialSchedules.addAll(indices);
			}
		}

		// A missing effective date, or one that falls before the lower bound once converted, is
		// replaced by the lower bound.
		final java.util.Date effective = AccessTransaction.getEffective(src);
		if (effective == null)
		{
			result.activationDateTime = USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME;
		}
		else
		{
			// Converted in the device headquarters zone passed in by the caller, so the lock
			// compares it against its own local clock.
			final EngageDateTime activationDateTime = new EngageDateTime(effective, true, deviceHqTimeZone);
			if (activationDateTime.compareTo(USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME) < 0)
			{
				result.activationDateTime = USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME;
			}
			else
			{
				result.activationDateTime = activationDateTime;
			}
		}

		// A missing expiry becomes the upper bound, which stands for "never expires". A present
		// expiry is clamped between the lower and upper bounds.
		final java.util.Date expires = AccessTransaction.getExpires(src);
		if (expires == null)
		{
			result.expirationDateTime = USER_RECORD_NO_EXPIRATION_DATE_TIME;
		}
		else
		{
			final EngageDateTime expirationDateTime = new EngageDateTime(expires, true, deviceHqTimeZone);
			if (expirationDateTime.compareTo(USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME) < 0)
			{
				result.expirationDateTime = USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME;
			}
			else if (expirationDateTime.compareTo(USER_RECORD_NO_EXPIRATION_DATE_TIME) > 0)
			{
				result.expirationDateTime = USER_RECORD_NO_EXPIRATION_DATE_TIME;
			}
			else
			{
				result.expirationDateTime = expirationDateTime;
			}
		}

		String sortKey = null;
		if (credNum != null)
		{
			// The binary format depends on the data layout picked for this dataLayoutIndex.
			// getBinaryFormat may skip the credential when there is no layout for the index.
			final BinaryFormat binaryFormat = getBinaryFormat(src, dataLayouts, dataLayoutIndex, userIdTracker.getNumDataLayoutsToApplyWhenUnspecified());

			final Integer facilityCode = DbFacade.getFacilityCode(src);
			// A facility code is needed only when the format has a facility-code field with no
			// static value. If the credential has none, the credential is unconvertible rather
			// than encoded with a gap.
			if (hasFacilityCode_ButUnspecified(binaryFormat))
			{
				if (facilityCode == null)
				{
					throw new UnconvertableDomainObjectException("No facility code available, required by " + new BinaryFormatRef(binaryFormat));
				}
			}

			final BigInteger issueCode = DbFacade.getIssueCode(src);
			// An issue code is needed whenever the format has an issue-code field at all, whether
			// or not that field has a static value.
			if (hasIssueCode(binaryFormat))
			{
				if (issueCode == null)
				{
					throw new UnconvertableDomainObjectException("No issue code available, required by " + new BinaryFormatRef(binaryFormat));
				}
			}

			byte[] credentialBytes;
			BitBuffer bitBuffer;
			try
			{
				// The card number, plus the facility and issue codes when present, is encoded into
				// a bit buffer laid out by the format. Formatter errors make the credential
				// unconvertible.
				bitBuffer = toBitBuffer(binaryFormat, credNum, facilityCode, issueCode);
			}
			catch (DataFormatterException e)
			{
				throw new UnconvertableDomainObjectException(e);
			}
			try
			{
				// The sort key is the hex of the plain padded 16 bytes, taken before encryption.
				// Only the encrypted bytes, as upper-case hex, go to the device.
				final byte[] sixteenBytesFFpadded = AllegionEngageCredentialEncryptor.to16BytesFFpadded(bitBuffer);
				sortKey = Bytes.toHexString(sixteenBytesFFpadded);
				credentialBytes = AllegionEngageCredentialEncryptor.encrypt(sixteenBytesFFpadded, siteKeyBytes);
			}
			catch (Exception e)
			{
				throw new UnconvertableDomainObjectException(e);
			}
			// TODO: replace with lowercase? / endianness?
			result.primaryCredential = Bytes.toHexString(credentialBytes).toUpperCase();
			result.primaryCredentialType = CredentialType.CARD;
		}
		// no credNum for dataLayoutIndex=#
		else if (dataLayoutIndex > 0)
		{
			throw new SkipDomainObjectException("no credNum for dataLayoutIndex=" + dataLayoutIndex);
		}

		// A record with no schedule ids is marked BLOCKED. buildDbRequest then leaves it out, so
		// it never reaches the device.
		if (result.credentialSchedules.isEmpty())
		{
			if (logger.isTraceEnabled())
			{
				logger.trace(Logging.logPrefix(src) + "toUserRecord: " + Logging.toRefString(src) + ": credentialSchedules.isEmpty, setting function to BLOCKED");
			}
			result.function = CredentialFunction.BLOCKED;
		}

		// The user id is obtained from userIdTracker for this credential and layout index. This is
		// why the tracker should be shared across the whole build.
		result.userID = userIdTracker.toUserID(src, dataLayoutIndex);

		// The sort key travels with the record, so buildDbRequest can put records in order before
		// applying the per-device cap.
		return new SortableUserRecord(sortKey, result);
	}

	static void getAccessGrantedScheds_UseDerivedDoorAccessRestrictions(Cred src, Door door)
	{
		final DerivedDoorAccessRestrictions derivedDoorAccessRestrictions = new DerivedDoorAccessRestrictions();

		// For sanity checking.
		if (door.getDevPlatform() != DevPlatform.ALLEGION_ENGAGE)
		{
			throw new IllegalArgumentException("Expected Door DevPlatform to be ALLEGION_ENGAGE: " + door.getDevPlatform());
		}

		if (DoorAccessTransaction.computeDerivedDoorAccessRestrictions(src, door, derivedDoorAccessRestrictions))
		{
			final SchedRestriction schedRestriction = derivedDoorAccessRestrictions.schedRestriction;
			if (schedRestriction != null)
			{
				if (schedRestriction.isEmpty())
				{
				}
			}
		}
	}

	/**
	 * Filled by toCredentialSchedules(List, SchedsMap, boolean) and read by toUserRecord. Both
	 * must use the same instance, or record schedule ids will not match the schedule list.
	 */
	public static class SchedsMap
	{
		/**
		 * <p>Schedule indices are 1-based.</p>
		 * 
		 */
		public static final int alwaysIndex = 1;

		/**
		 * <p>schedUnid -> indices</p>
		 * 
		 */
		public Map<Integer, Set<Integer>> map = new HashMap<Integer, Set<Integer>>();
	}

	/**
	 * Accepts only basic layouts with a binary data format, the only combination getBinaryFormat
	 * can turn into a bit layout.
	 */
	static boolean isAcceptable(@NonNull DataLayout candidate)
	{
		if (candidate.getLayoutType() != DataLayoutType.BASIC)
		{
			return false;
		}

		// Cast through ObjectModel.proxySafeCast rather than a Java cast, the same way as the
		// other casts of object-model types here.
		final BasicDataLayout basicDataLayoutCandidate = ObjectModel.proxySafeCast(candidate, BasicDataLayout.class);

		final DataFormat dataFormatCandidate = basicDataLayoutCandidate.getDataFormat();
		if (dataFormatCandidate == null)
		{
			return false;
		}

		if (dataFormatCandidate.getDataFormatType() != DataFormatType.BINARY)
		{
			return false;
		}

		return true;
	}

	static List<DataLayout> acceptableDataLayouts(@NonNull List<DataLayout> dataLayouts)
	{
		// Keeps the caller's order. buildDbRequest sets that order with sortDataLayoutsByPriority,
		// so candidate index 0 is the first acceptable layout in that order.
		final List<DataLayout> acceptableCandidates = new ArrayList<DataLayout>();
		for (DataLayout candidate : dataLayouts)
		{
			if (isAcceptable(candidate))
			{
				acceptableCandidates.add(candidate);
			}
		}
		return acceptableCandidates;
	}

	/**
	 * @param src
	 * @param dataLayouts
	 * @param dataLayoutIndex
	 * @param applyUpTo
	 *            the number of data layouts to apply when the template allows any data layout
	 * @return never {@code null}
	 * @throws UnconvertableDomainObjectException
	 */
	@NonNull
	static BinaryFormat getBinaryFormat(@NonNull Cred src, @NonNull List<DataLayout> dataLayouts, int dataLayoutIndex, int applyUpTo) throws UnconvertableDomainObjectException
	{
		// The credential needs a template, and that template needs a card/PIN template; without
		// them it cannot be encoded at all.
		final CredTemplate credTemplate = src.getCredTemplate();
		if (credTemplate == null)
		{
			throw new UnconvertableDomainObjectException("No CredTemplate");
		}
		else
		{
			final CardPinTemplate cardPinTemplate = credTemplate.getCardPinTemplate();
			if (cardPinTemplate == null)
			{
				throw new UnconvertableDomainObjectException("No CardPinTemplate");
			}
			else
			{
				DataLayout dataLayout = null;

				// When the template accepts any layout, the layout is picked from the acceptable
				// candidates. Otherwise the template's fixed layout is used, unfiltered.
				if (NullSafe.equals(cardPinTemplate.getAnyDataLayout(), true))
				{
					if (dataLayouts.isEmpty())
					{
						logger.warn(Logging.logPrefix(src) + "getBinaryFormat: " + new CredTemplateRef(credTemplate) + ": anyDataLayout=true: no data layouts");
					}
					else
					{
						final List<DataLayout> acceptableCandidates = acceptableDataLayouts(dataLayouts);
						// Single-layout mode. One acceptable candidate is used as it is. Several
						// candidates means the first is used, with a warning. No candidate leaves
						// dataLayout null and ends in the "No DataLayout" error.
						if (applyUpTo == 1 && dataLayoutIndex == 0)
						{
							// single data layout

							if (acceptableCandidates.size() == 1)
							{
								dataLayout = acceptableCandidates.get(0);
								if (logger.isDebugEnabled())
								{
									logger.debug(Logging.logPrefix(src) + "getBinaryFormat: " + new CredTemplateRef(credTemplate) + ": anyDataLayout=true: 1 suitable data layout, choosing: " + new DataLayoutRef(dataLayout));
								}
							}
							else if (acceptableCandidates.isEmpty())
							{
								logger.warn(Logging.logPrefix(src) + "getBinaryFormat: " + new CredTemplateRef(credTemplate) + ": anyDataLayout=true: no suitable data layouts");
							}
							else
							{
								// TODO: how do we pick?

								dataLayout = acceptableCandidates.get(0);
								logger.warn(Logging.logPrefix(src) + "getBinaryFormat: " + new CredTemplateRef(credTemplate) + ": anyDataLayout=true: " + acceptableCandidates.size() + " suitable data layouts, choosing: " + new DataLayoutRef(dataLayout));
							}
						}
						else
						{
							// Multi-layout mode. On index 0 a warning is logged whenever there are
							// at least applyUpTo candidates. Each index then uses its own
							// candidate. For example, with two acceptable layouts and applyUpTo 3,
							// indices 0 and 1 use layouts 0 and 1, and index 2 skips the
							// credential.
							if (dataLayoutIndex == 0 && acceptableCandidates.size() >= applyUpTo)
							{
								logger.warn(Logging.logPrefix(src) + "getBinaryFormat: " + new CredTemplateRef(credTemplate) + ": anyDataLayout=true: " + acceptableCandidates.size() + ", numDataLayoutsToApplyWhenUnspecified=" + applyUpTo);
							}

							if (acceptableCandidates.isEmpty())
							{
								logger.warn(Logging.logPrefix(src) + "getBinaryFormat: " + new CredTemplateRef(credTemplate) + ": anyDataLayout=true: no suitable data layouts");
							}
							else
							{
								if (acceptableCandidates.size() <= dataLayoutIndex)
								{
									throw new SkipDomainObjectException("no DataLayout for dataLayoutIndex=" + dataLayoutIndex);
								}
								else
								{
									dataLayout = acceptableCandidates.get(dataLayoutIndex);
									if (logger.isDebugEnabled())
									{
										logger.debug(Logging.logPrefix(src) + "getBinaryFormat: " + new CredTemplateRef(credTemplate) + ": anyDataLayout=true: dataLayoutIndex=" + dataLayoutIndex + ", using: " + new DataLayoutRef(dataLayout));
									}
								}
							}
						}
					}
				}
				else
				{
					// A fixed layout is taken as it is and validated by the checks below.
					dataLayout = cardPinTemplate.getDataLayout();
				}

				// The checks below run for both paths. They only matter for the fixed layout,
				// because candidates were already filtered by isAcceptable.
				if (dataLayout == null)
				{
					throw new UnconvertableDomainObjectException("No DataLayout");
				}

				if (dataLayout.getLayoutType() != DataLayoutType.BASIC)
				{
					throw new UnconvertableDomainObjectException("Unsupported DataLayoutType: " + dataLayout.getLayoutType());
				}
				else
				{
					final BasicDataLayout basicDataLayout = ObjectModel.proxySafeCast(dataLayout, BasicDataLayout.class);

					final DataFormat dataFormat = basicDataLayout.getDataFormat();
					if (dataFormat == null)
					{
						throw new UnconvertableDomainObjectException("No DataFormat");
					}
					else if (dataFormat.getDataFormatType() != DataFormatType.BINARY)
					{
						throw new UnconvertableDomainObjectException("Unsupported DataFormatType: " + dataFormat.getDataFormatType());
					}
					else
					{
						// The format is cast to BinaryFormat only after its type was confirmed to
						// be BINARY.
						return ObjectModel.proxySafeCast(dataFormat, BinaryFormat.class);
					}
				}
			}
		}
	}

	/**
	 * @param binaryFormat
	 * @param credNum
	 *            always non-null
	 * @param facilityCode
	 *            nullable
	 * @param issueCode
	 *            nullable
	 * @return never {@code null}
	 * @throws DataFormatterException
	 */
	static BitBuffer toBitBuffer(BinaryFormat binaryFormat, @NonNull BigInteger credNum, @CheckForNull Integer facilityCode, @CheckForNull BigInteger issueCode) throws DataFormatterException
	{
		// The formatter for this format does the bit layout. This method only supplies the field
		// values.
		final DataFormatter dataFormatter = DataFormatter.forDataFormat(binaryFormat);

		// The card number is always present. The facility and issue codes are added only when
		// non-null.
		final DecodedRead decodedRead = new DecodedRead(new DecodedReadElement[] { new DecodedReadElement(DataFormatField.CRED_NUM, credNum) });
		if (facilityCode != null)
		{
			decodedRead.getElements().add(new DecodedReadElement(DataFormatField.FACILITY_CODE, BigInteger.valueOf(facilityCode)));
		}
		if (issueCode != null)
		{
			decodedRead.getElements().add(new DecodedReadElement(DataFormatField.ISSUE_CODE, issueCode));
		}
		// Both BitBuffer arguments are the format's maximum bit count.
		final BitBuffer bitBuffer = new BitBuffer(binaryFormat.getMaxBits(), binaryFormat.getMaxBits());
		dataFormatter.encode(bitBuffer, decodedRead);

		return bitBuffer;
	}

	/**
	 * @param binaryFormat
	 *            non-null
	 * @return true if the format has a FACILITY_CODE field without a static value
	 */
	static boolean hasFacilityCode_ButUnspecified(@NonNull BinaryFormat binaryFormat)
	{
		// Only the first FACILITY_CODE field is looked at. A static value on that field means the
		// credential need not supply a code.
		for (BinaryElement e : binaryFormat.getElements())
		{
			if (e.getType() == BinaryElementType.FIELD)
			{
				final FieldBinaryElement fbe = ObjectModel.proxySafeCast(e, FieldBinaryElement.class);
				if (fbe.getField() == DataFormatField.FACILITY_CODE)
				{
					return fbe.getStaticValue() == null;
				}
			}
		}
		// no FACILITY_CODE field
		return false;
	}

	/**
	 * @param binaryFormat
	 *            non-null
	 * @return true if the field is present
	 */
	static boolean hasIssueCode(@NonNull BinaryFormat binaryFormat)
	{
		return hasField(binaryFormat, DataFormatField.ISSUE_CODE);
	}

	/**
	 * @param binaryFormat
	 *            non-null
	 * @param field
	 *            non-null
	 * @return true if the field is present
	 */
	static boolean hasField(@NonNull BinaryFormat binaryFormat, @NonNull DataFormatField field)
	{
		// A linear scan of the format's elements, looking only at FIELD elements. A field present
		// anywhere returns true.
		for (BinaryElement e : binaryFormat.getElements())
		{
			if (e.getType() == BinaryElementType.FIELD)
			{
				final FieldBinaryElement fbe = ObjectModel.proxySafeCast(e, FieldBinaryElement.class);
				if (fbe.getField() == field)
				{
					return true;
				}
			}
		}
		return false;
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
		// Blank strings count as unset, so a blank zone on the door falls through to its site,
		// then its account, and so on up the chain.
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
		// Callers treat null as "use the JVM default zone".
		return null;
	}



	static int maxStrikeTimeSecs(DevMod devMod) {
		// A null model gets the general 30-second limit.
		if (devMod == null) {
			return 30;
		}
		// A subtype is judged by its parent, unless that parent is the base door model, in which
		// case the subtype itself is used. For example, a model whose parent is
		// DOOR_ALLEGION_ENGAGE_CONTROL gets 60 seconds.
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
		// Example: 3000 gives 3, 3001 gives 4, 1 gives 1, and 0 gives 0. toConfig then raises 0 to
		// its minimum of 1.
		int result = millis/1000;
		if ((millis % 1000) != 0) {
			++result;
		}
		return result;
	}



	static final boolean DEFAULT_WIFI_ALERT_ABSENT = false;
	static final boolean DEFAULT_WIFI_ALERT_OVERRIDES_CONFIG_FROM_LOCK = true;


	public static boolean isNDE_Family(DevMod devMod) {
		// Looks only at the model itself and its direct parent. The null check comes after the
		// first comparison, because == works with null but getParentDevMod would not.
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
		// Same two-level test as isNDE_Family, for the LE family.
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
		// Prefix that tags every log line of this conversion with the door.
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
		// When the door has no lock-specific config of the right type, a new
		// AllegionEngageDoorDevModConfig is used instead. Its values feed the fields below, and
		// the later default layers fill whatever it leaves null.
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

		// A config type that is null or unknown maps to null, and the default layers fill it
		// later.
		result.type = toConfigType(allegionEngageDoorDevModConfig.getConfigType());

		{
			// doorConfig is used without a null check, so every door passed here must have a
			// DoorConfig.
			Integer strikeTime = doorConfig.getStrikeTime();
			// Default: 3.000 seconds
			if (strikeTime == null) {
				strikeTime = DEFAULT_STRIKE_TIME;
			}
			// Example: a strike time of 3000 ms gives 3 seconds. 45000 ms on a model limited to 30
			// seconds gives 30. 0 ms gives 0, which is raised to 1.
			int strikeTimeSeconds = toSecondsRoundUp(strikeTime);
			int maxStrikeTimeSecs = maxStrikeTimeSecs(devMod);
			if (strikeTimeSeconds < 1) strikeTimeSeconds = 1;
			else if (strikeTimeSeconds > maxStrikeTimeSecs) strikeTimeSeconds = maxStrikeTimeSecs;
			// relock is always non-null after this, so the default layers never replace it. The
			// same holds for doorPropDelay, doorPropDelayEnable and adaDelay.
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
				heldTime = DEFAULT_HELD_TIME;
			}
			// Example: 20000 ms gives 20 seconds. 300000 ms gives 300, which is cut to 254.
			int heldTimeSeconds = toSecondsRoundUp(heldTime);
			if (heldTimeSeconds < 1) heldTimeSeconds = 1;
			else if (heldTimeSeconds > MAX_DOOR_HELD_TIME_SECS) heldTimeSeconds = MAX_DOOR_HELD_TIME_SECS;
			result.doorPropDelay = heldTimeSeconds;
		}
		// Only MASKED turns the prop alarm off. A null masking state leaves it enabled.
		result.doorPropDelayEnable = doorConfig.getDefaultDoorHeldMaskingState() != MaskingState.MASKED;
		{
			Integer extendedStrikeTime = doorConfig.getExtendedStrikeTime();
			// Default: 30.000 seconds
			if (extendedStrikeTime == null) {
				extendedStrikeTime = DEFAULT_EXT_STRIKE_TIME;
			}
			// Same 1..254-second clamp as the held time, with the limit written as a literal.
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
			// The zone from getTimeZone is used, or the JVM default when there is none. The same
			// zone drives both the DST rules and rtcTime.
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
			// dstStart and dstEnd are null whenever DST is off, so the later default layers may
			// still fill them from the device report or defaultConfig.
			result.dstEnable = dstTransitionRules.dstEnable;
			result.dstStart = dstTransitionRules.dstStart;
			result.dstEnd = dstTransitionRules.dstEnd;

			// The device clock value is the current instant, given in the door's zone.
			result.rtcTime = new EngageDateTime(new java.util.Date(), true, dateTimeZone);
		}

		logger.info(
			logPrefix +
			"toConfig: allegionEngageDoorDevModConfig.getWifiAlertEnable()="
			+ allegionEngageDoorDevModConfig.getWifiAlertEnable()
			+ ", unid=" + allegionEngageDoorDevModConfig.getUnid()
		);
		result.wifiAlertEnable = toWifiAlertEnable(allegionEngageDoorDevModConfig.getWifiAlertEnable());
		// The list is copied, so later changes to result do not touch the door config's own list.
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
			// Scans the door's policies for an ASAP software update owned by this door. A policy
			// whose update cannot be extracted is logged and the scan goes on; the first one that
			// works ends the scan.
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
				// The prerequisites are checked one after another, and only the first missing one
				// is logged. The firmware fields are set only when all are present and the version
				// differs.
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

					// Versions are compared as exact strings. Equal strings leave firmwareUrl and
					// the firmware times unset.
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

						// Example form of the file name: device model name, version and stored
						// file name joined by underscores.
						String filename = deviceModelStr
							+ "_" + softwareUpdate.getVersionNumber()
							+ "_" + softwareUpdate.getFilename();

						logger.info(logPrefix + "toConfig: filename for firmwareUrl: " + filename);

						String host;
						if (allegionEngageDriverConfig != null && !NullSafe.isNullOrBlank(allegionEngageDriverConfig.getFirmwareUpdateHost())) {
							host = allegionEngageDriverConfig.getFirmwareUpdateHost();
						} else {
							host = DEFAULT_PUBLIC_FIRMWARE_HOST;
						}

						String pathPrefix;
						// The host's suffix picks the path prefix. Configured hosts that do not
						// end with that suffix get the other prefix.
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

						result.firmwareDownloadTime = new EngageDateTime(FIRMWARE_TIME_IMMEDIATELY);
						result.firmwareImplementTime = new EngageDateTime(FIRMWARE_TIME_IMMEDIATELY);

					}
				}
			}
		}

		// The remaining fields are copied straight from the door's lock config, some through enum
		// converters that give null for unknown values. Nulls are left for the default layers.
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

		// Layering step one: device-reported values fill whatever the door's settings left null.
		// Because applyDefaults only writes null fields, the door's own settings always win.
		applyDefaults(result, defaultsFromParamsQuery);

		if (logger.isDebugEnabled()) {
			logger.debug(
				logPrefix + "toConfig: wifiAlertEnable AFTER applyDefaults(paramsQuery)="
				+ result.wifiAlertEnable
			);
		}

		// Layering step two: built-in defaults fill whatever is still null after the device
		// report.
		applyDefaults(result, defaultConfig(devMod));

		if (logger.isDebugEnabled()) {
			logger.debug(
				logPrefix + "toConfig: wifiAlertEnable AFTER applyDefaults(defaultConfig)="
				+ result.wifiAlertEnable
			);
		}

		// Exclusions run after all default layers, so no layer can bring back a field this model
		// does not accept.
		AllegionEngageConfigExclusions configExclusions = AllegionEngageConfigExclusions.forDevMod(devMod);
		applyExclusions(result, configExclusions);

		if (logger.isDebugEnabled()) {
			logger.debug(
				logPrefix + "toConfig: wifiAlertEnable AFTER applyExclusions="
				+ result.wifiAlertEnable
			);
		}

		// normalize runs last, so it sees the final values, including those that came from
		// defaults.
		normalize(result);

		if (logger.isDebugEnabled()) {
			logger.debug(
				logPrefix + "toConfig: wifiAlertEnable FINAL after normalize="
				+ result.wifiAlertEnable
			);
		}

		return result;
	}

    public static Config defaultConfig(@CheckForNull final DevMod devMod) {
		// Many fields are set to null here, so after this layer they stay null unless the door or
		// the device supplied them. groupIds and the firmware fields are not set at all.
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
			// NO_DST_START_END is null, so the DST strings stay null when neither the door nor the
			// device set them.
			result.dstStart =                       NO_DST_START_END;
			result.dstEnd =                         NO_DST_START_END;
			result.wifiAlertEnable =                WifiAlertEnable.LIMIT_IMMEDIATE_ALERT;
			result.wifiAlertSelection =             new ArrayList<String>();
            {
	            // Default alert selection, as fixed code strings. configuredAsWifiAlert compares
	            // these against "0x" plus the first four hex digits of an audit code, ignoring
	            // case.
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
		// A null defaults object leaves o unchanged.
		if (defaults == null) return;
		if (o.type == null) o.type = defaults.type;
		if (o.relock == null) o.relock = defaults.relock;
		if (o.centralDecisionModeTimeout == null) o.centralDecisionModeTimeout = defaults.centralDecisionModeTimeout;
		if (o.credentialSectorNum == null) o.credentialSectorNum = defaults.credentialSectorNum;
		if (o.jaguarSectors == null) o.jaguarSectors = defaults.jaguarSectors;
		if (o.lockId == null) o.lockId = defaults.lockId;
		// Lists are copied rather than shared, so later changes to o do not reach the defaults
		// object.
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
		// The alert selection is taken only together with the enable flag. When o has its own
		// enable value, its own selection, even a null one, is kept. For example, o with ENABLED
		// and a null selection keeps the null.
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
		// The lock and reader parameter groups may each be null. Only fields present in the device
		// report are filled; groupIds, the central decision timeout, the sector settings and the
		// Wi-Fi fields are never taken from it.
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
            // DST strings are changed to upper case to match the upper-case form
            // toDstStartEndString produces. equivalent compares them ignoring case anyway.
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
		// Each true flag clears its field, including values the door set explicitly. A null field
		// is then left out of the config.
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

    static class AllegionEngageDstTransitionRules {
        public Boolean dstEnable; // whether daylight saving time is applied
        public String dstStart;   // start of daylight saving time
        public String dstEnd;     // end of daylight saving time
    }

    public static boolean equivalent(@NonNull Config a, @NonNull Config b) {
        // Field-by-field comparison. DST strings are compared ignoring case and lists with
        // contentsEqual. The list of fields must be kept in step with diff, which checks the same
        // fields in the same way.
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
        // Returns an empty string exactly when equivalent would return true, as long as both lists
        // of checks stay the same. Each differing field is appended as "name: a b; ".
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
        // The selection is cleared whenever alerts are neither enabled nor limited, including when
        // the enable flag is null.
        if (o.wifiAlertEnable != WifiAlertEnable.ENABLED && o.wifiAlertEnable != WifiAlertEnable.LIMIT_IMMEDIATE_ALERT ) {
            o.wifiAlertSelection = null;
        }
        // When iClassUID40b is true and the format is 64-bit CSN, the format is set to DISABLED,
        // so the two are never left on together.
        if (NullSafe.equals(o.iClassUID40b, /*expected*/true) && o.iClassFormat == IClassFormat._64_BIT_CSN) {
            if (logger.isTraceEnabled()) {
                logger.trace("normalize: iClassUID40b is " + o.iClassUID40b + " and iClassFormat is " + o.iClassFormat + ": changing iClassFormat to: " + IClassFormat.DISABLED);
            }
            o.iClassFormat = IClassFormat.DISABLED;
        }
        // When both GE prox flags are set, this leaves exactly one on: both true keeps only
        // proxConfigGE4002, and both false turns proxConfigGE4002 on. Mixed or null values are
        // left alone.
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

    /**
     * Null stays null. Otherwise it returns a new list holding the same elements, so the copy can
     * be changed without touching the source.
     */
    static List<String> duplicateStringList(List<String> src) {
        if (src == null) {
            return null;
        }
        List<String> result = new ArrayList<>(src.size());
        result.addAll(src);
        return result;
    }

    static final String NO_DST_START_END = null; // None, i.e. DST disabled

    @NonNull
    private static AllegionEngageDstTransitionRules toAllegionEngageDstTransitionRules(DateTimeZone dateTimeZone, Boolean ignoreDaylightSavings)
    {
        AllegionEngageDstTransitionRules result = new AllegionEngageDstTransitionRules();
        boolean hasDst = !dateTimeZone.isFixed(); // Does not imply it has transition rules though
        // ignoreDaylightSavings can only turn DST off. A null value counts as false.
        result.dstEnable = hasDst && !NullSafe.equals(ignoreDaylightSavings, Boolean.TRUE);
        if (result.dstEnable)
        {
            try
            {
                // The Joda zone id is looked up in java.time to get ZoneRules. An id java.time
                // does not know throws, lands in the catch, and turns DST off.
                ZoneId zoneId = ZoneId.of(dateTimeZone.getID());
                ZoneRules zoneRules = zoneId.getRules();
                // java.time's getTransitionRules gives the yearly rules for future transitions. A
                // zone that has no rules is handled by the empty branch below.
                List<ZoneOffsetTransitionRule> transitionRules = zoneRules.getTransitionRules();
                if (transitionRules.size() == 0)
                {
                    // No transition rules: treat as no DST
                    logger.warn("DateTimeZone isFixed=true, but no rules, disabling DST:" + dateTimeZone.getID());
                    result.dstEnable = false;
                    result.dstStart = NO_DST_START_END;
                    result.dstEnd = NO_DST_START_END;
                }
                else if (transitionRules.size() != 2)
                {
                    // Any count other than 0 or 2 is treated as an error and handled by the catch
                    // below, which turns DST off.
                    throw new Exception("Expected exactly 2 transition rules: " + transitionRules.size());
                }
                else
                {
                    // The DST start rule is the one that increases the offset
                    boolean reverse = transitionRules.get(0).getOffsetBefore().getTotalSeconds() >
                            transitionRules.get(0).getOffsetAfter().getTotalSeconds();
                    // The start rule is the one that raises the offset. For example, if rule 0
                    // goes from +1h to +2h, it is the start. If rule 0 goes from +2h to +1h, the
                    // two rules swap.
                    ZoneOffsetTransitionRule startRule = transitionRules.get(reverse ? 1 : 0);
                    ZoneOffsetTransitionRule endRule = transitionRules.get(reverse ? 0 : 1);

                    for (ZoneOffsetTransitionRule transitionRule : transitionRules)
                    {
                        // EXTRA Debugging
                        if (logger.isTraceEnabled())
                            logger.trace("transitionRule: " + transitionRule +
                                " offsetBefore=" + transitionRule.getOffsetBefore().getTotalSeconds() +
                                " offsetAfter=" + transitionRule.getOffsetAfter().getTotalSeconds());
                        if (logger.isTraceEnabled())
                            logger.trace(" " + transitionRule + " - getStandardOffset=" + transitionRule.getStandardOffset());
                    }

                    result.dstStart = toDstStartEndString(startRule);
                    result.dstEnd = toDstStartEndString(endRule);
                }
            }
            catch (Exception e)
            {
                // Any failure turns DST off entirely rather than sending half a set of rules, and
                // logs the zone and the exception.
                logger.error("Unable to calculate daylight savings, disabling DST for " + dateTimeZone + ": " + e, e);
                result.dstEnable = false;
                result.dstStart = NO_DST_START_END;
                result.dstEnd = NO_DST_START_END;
            }
        }
        else
        {
            result.dstStart = NO_DST_START_END;
            result.dstEnd = NO_DST_START_END;
        }
        return result;
    }

    // Format: month (hex digit), day of week (SUNDAY=0), week of month, hour (hex digit)
    static String toDstStartEndString(ZoneOffsetTransitionRule r)
    {
        // Example: a rule for the Sunday on or after day 8 of month 3 at 02:00 gives month '3',
        // day 0, week 1+8/7 = 2 and hour '2', so the string is "3022". Months 10 to 12 become 'A'
        // to 'C'.
        int month = r.getMonth().getValue(); // 1..12
        int dayOfWeek = toSundayIsZeroDayOfWeek(r.getDayOfWeek()); // 0..6
        // Day-of-month indicators 1 to 6 give week 1, 7 to 13 give week 2, and so on.
        int weekNumber = 1 + (r.getDayOfMonthIndicator() / 7); // 1-based week of month
        int hour = r.getLocalTime().getHour(); // 0..23
        // Month and hour are each written as a single upper-case hex digit, which fits months 1 to
        // 12 and hours 0 to 15.
        return Character.toString(Bytes.nybbleToHexChar((byte)month)).toUpperCase() +
            dayOfWeek +
            weekNumber +
            Character.toString(Bytes.nybbleToHexChar((byte)hour)).toUpperCase();
    }

    static int toSundayIsZeroDayOfWeek(@NonNull DayOfWeek d)
    {
        // Java's DayOfWeek numbers MONDAY=1 .. SUNDAY=7; here SUNDAY=0 .. SATURDAY=6
        switch (d)
        {
            case SUNDAY:
                return 0;
            case MONDAY:
                return 1;
            case TUESDAY:
                return 2;
            case WEDNESDAY:
                return 3;
            case THURSDAY:
                return 4;
            case FRIDAY:
                return 5;
            case SATURDAY:
                return 6;
            default:
                throw new IllegalArgumentException("" + d);
        }
    }

    static ConfigType toConfigType(AllegionEngageConfigType src)
    {
        // Null gives null. An unknown value is logged and also gives null, which toConfig's
        // default layers then fill.
        if (src == null) return null;
        switch (src)
        {
            case STOREROOM: return ConfigType.STOREROOM;
            case CLASSROOM: return ConfigType.CLASSROOM;
            case OFFICE: return ConfigType.OFFICE;
            case DORM: return ConfigType.DORM;
            case APARTMENT: return ConfigType.APARTMENT;
            case PRIVACY: return ConfigType.PRIVACY;
            default:
                logger.warn("Unknown/unsupported: " + src);
                return null;
        }
    }

    static BatteryFailState toBatteryFailState(AllegionEngageBatteryFailState src)
    {
        // Same rule as the other enum converters: null or unknown gives null, to be filled by the
        // default layers.
        if (src == null) return null;
        switch (src)
        {
            case AS_IS:
                return BatteryFailState.AS_IS;
            case SAFE:
                return BatteryFailState.SAFE;
            case SECURE:
                return BatteryFailState.SECURE;
            default:
                logger.warn("Unknown/unsupported: " + src);
                return null;
        }
    }

    static WifiAlertEnable toWifiAlertEnable(AllegionEngageWifiAlertEnable src)
    {
        // Null or unknown gives null. applyDefaults then takes the enable flag and the selection
        // together from the next layer.
        if (src == null) return null;
        switch (src)
        {
            case ENABLED:
                return WifiAlertEnable.ENABLED;
            case DISABLED:
                return WifiAlertEnable.DISABLED;
            case LIMIT_IMMEDIATE_ALERT:
                return WifiAlertEnable.LIMIT_IMMEDIATE_ALERT;
            default:
                logger.warn("Unknown/unsupported: " + src);
                return null;
        }
    }

    static ReaderSensitivity toReaderSensitivity(AllegionEngageReaderSensitivity src)
    {
        // MAXIMUM maps to MAX. Null or unknown gives null.
        if (src == null) return null;
        switch (src)
        {
            case NORMAL:
                return ReaderSensitivity.NORMAL;
            case HIGH:
                return ReaderSensitivity.HIGH;
            case MAXIMUM:
                return ReaderSensitivity.MAX;
            default:
                logger.warn("Unknown/unsupported: " + src);
                return null;
        }
    }

    static PIVConfig toPIVConfig(AllegionEngagePIVConfig src)
    {
        // One-to-one mapping by name. Null or unknown gives null, to be filled by the default
        // layers.
        if (src == null) return null;
        switch (src)
        {
            case DISABLED:
                return PIVConfig.DISABLED;
            case _75_BIT_PIV:
                return PIVConfig._75_BIT_PIV;
            case _58_BIT_TWIC_CAC:
                return PIVConfig._58_BIT_TWIC_CAC;
            case _14443_PIV_200_BIT:
                return PIVConfig._14443_PIV_200_BIT;
            case _64_BIT_BCD_TWIC:
                return PIVConfig._64_BIT_BCD_TWIC;
            case _83_BIT_TWIC_CAC:
                return PIVConfig._83_BIT_TWIC_CAC;
            case _66_BIT_TWIC_CAC:
                return PIVConfig._66_BIT_TWIC_CAC;
            case _64_BIT_TWIC:
                return PIVConfig._64_BIT_TWIC;
            case _91_BIT_TWIC_CAC:
                return PIVConfig._91_BIT_TWIC_CAC;
            case _40_BIT_BCD:
                return PIVConfig._40_BIT_BCD;
            case _40_BIT_REVERSE_BCD:
                return PIVConfig._40_BIT_REVERSE_BCD;
            case _64_BIT_BCD:
                return PIVConfig._64_BIT_BCD;
            case _64_BIT_REVERSE_BCD:
                return PIVConfig._64_BIT_REVERSE_BCD;
            case _128_BIT_BCD:
                return PIVConfig._128_BIT_BCD;
            case _128_BIT_REVERSE_BCD:
                return PIVConfig._128_BIT_REVERSE_BCD;
            case _58_BIT_AMAG:
                return PIVConfig._58_BIT_AMAG;
            default:
                logger.warn("Unknown/unsupported: " + src);
                return null;
        }
    }

    static IClassFormat toIClassFormat(AllegionEngageIClassFormat src)
    {
        // Null or unknown gives null. A 64-bit CSN result may still be changed to DISABLED later
        // by normalize.
        if (src == null) return null;
        switch (src)
        {
            case DISABLED:
                return IClassFormat.DISABLED;
            case _64_BIT_CSN:
                return IClassFormat._64_BIT_CSN;
            default:
                logger.warn("Unknown/unsupported: " + src);
                return null;
        }
    }

    static KeyboardOutputFormat toKeyboardOutputFormat(AllegionEngageKeyboardOutputFormat src)
    {
        // One-to-one mapping of the disabled value and formats 1 to 12. Null or unknown gives
        // null.
        if (src == null) return null;
        switch (src)
        {
            case DISABLED:
                return KeyboardOutputFormat.DISABLED;
            case FORMAT_1:
                return KeyboardOutputFormat.FORMAT_1;
            case FORMAT_2:
                return KeyboardOutputFormat.FORMAT_2;
            case FORMAT_3:
                return KeyboardOutputFormat.FORMAT_3;
            case FORMAT_4:
                return KeyboardOutputFormat.FORMAT_4;
            case FORMAT_5:
                return KeyboardOutputFormat.FORMAT_5;
            case FORMAT_6:
                return KeyboardOutputFormat.FORMAT_6;
            case FORMAT_7:
                return KeyboardOutputFormat.FORMAT_7;
            case FORMAT_8:
                return KeyboardOutputFormat.FORMAT_8;
            case FORMAT_9:
                return KeyboardOutputFormat.FORMAT_9;
            case FORMAT_10:
                return KeyboardOutputFormat.FORMAT_10;
            case FORMAT_11:
                return KeyboardOutputFormat.FORMAT_11;
            case FORMAT_12:
                return KeyboardOutputFormat.FORMAT_12;
            default:
                logger.warn("Unknown/unsupported: " + src);
                return null;
        }
    }

    static CommFailSafeMode toCommFailSafeMode(AllegionEngageCommFailSafeMode src)
    {
        // One-to-one mapping. Null or unknown gives null, and defaultConfig also leaves this field
        // null.
        if (src == null) return null;
        switch (src)
        {
            case AS_IS:
                return CommFailSafeMode.AS_IS;
            case SECURE:
                return CommFailSafeMode.SECURE;
            case SAFE:
                return CommFailSafeMode.SAFE;
            default:
                logger.warn("Unknown/unsupported: " + src);
                return null;
        }
    }

    @NonNull
    public static LockState_State toLockState_State(@NonNull DoorModeType doorModeType)
    {
        // doorModeType -> lockState.state
        // STATIC_STATE_UNLOCKED,EMERGENCY_STATIC_STATE_UNLOCKED -> PASSAGE, FROZEN_PASSAGE
        // STATIC_STATE_LOCKED,EMERGENCY_STATIC_STATE_LOCKED -> FROZEN_SECURE
        // STATIC_STATE_LOCKED_NO_REX,EMERGENCY_STATIC_STATE_LOCKED_NO_REX -> FROZEN_SECURE
        // otherwise (OFFLINE, CARD_ONLY, etc.) -> SECURE
        switch (doorModeType)
        {
            case STATIC_STATE_UNLOCKED:
                return LockState_State.PASSAGE;
            case EMERGENCY_STATIC_STATE_UNLOCKED:
                return LockState_State.FROZEN_PASSAGE;
            case STATIC_STATE_LOCKED:
            case EMERGENCY_STATIC_STATE_LOCKED:
            case STATIC_STATE_LOCKED_NO_REX:
            case EMERGENCY_STATIC_STATE_LOCKED_NO_REX:
                return LockState_State.FROZEN_SECURE;
            default:
                return LockState_State.SECURE;
        }
    }

    public static AutoUnlockAction toAutoUnlockAction(@NonNull DoorModeType doorModeType)
        throws UnconvertableDomainObjectException
    {
        // doorModeType -> AutoUnlockAction
        // STATIC_STATE_UNLOCKED,EMERGENCY_STATIC_STATE_UNLOCKED -> PASSAGE
        // STATIC_STATE_LOCKED,EMERGENCY_STATIC_STATE_LOCKED -> throw SkipDomainObjectException
        // STATIC_STATE_LOCKED_NO_REX,EMERGENCY_STATIC_STATE_LOCKED_NO_REX -> throw SkipDomainObjectException
        // otherwise (OFFLINE, CARD_ONLY, etc.) -> SECURED
        switch (doorModeType)
        {
            case STATIC_STATE_UNLOCKED:
            case EMERGENCY_STATIC_STATE_UNLOCKED:
                return AutoUnlockAction.PASSAGE;
            case STATIC_STATE_LOCKED:
            case EMERGENCY_STATIC_STATE_LOCKED:
            case STATIC_STATE_LOCKED_NO_REX:
            case EMERGENCY_STATIC_STATE_LOCKED_NO_REX:
                // Thrown as a skip, so the auto-unlock callers drop the element quietly instead of
                // logging a warning.
                throw new SkipDomainObjectException("" + doorModeType);
            default:
                return AutoUnlockAction.SECURED;
        }
    }

    public static HolidayAction toHolidayAction(@NonNull DoorModeType doorModeType)
        throws UnconvertableDomainObjectException
    {
        // doorModeType -> HolidayAction
        // STATIC_STATE_UNLOCKED,EMERGENCY_STATIC_STATE_UNLOCKED -> PASS
        // STATIC_STATE_LOCKED,EMERGENCY_STATIC_STATE_LOCKED,STATIC_STATE_LOCKED_NO_REX,EMERGENCY_STATIC_STATE_LOCKED_NO_REX -> RESTRICTED_SECURED
        // otherwise (OFFLINE, CARD_ONLY, etc.) -> SECURED
        switch (doorModeType)
        {
            case STATIC_STATE_UNLOCKED:
            case EMERGENCY_STATIC_STATE_UNLOCKED:
                return HolidayAction.PASS;
            case STATIC_STATE_LOCKED:
            case EMERGENCY_STATIC_STATE_LOCKED:
            case STATIC_STATE_LOCKED_NO_REX:
            case EMERGENCY_STATIC_STATE_LOCKED_NO_REX:
                return HolidayAction.RESTRICTED_SECURED;
            default:
                return HolidayAction.SECURED;
        }
    }

    @CheckForNull
    public static DoorModeType toDoorModeType(@CheckForNull LockState_Status lockStatus)
    {
        // Both SECURE and PRIVACY_SECURED report CARD_ONLY. Null, or any status not listed, gives
        // null.
        if (lockStatus == null) return null;
        switch (lockStatus)
        {
            case SECURE:
                return DoorModeType.CARD_ONLY;
            case PASSAGE:
                return DoorModeType.STATIC_STATE_UNLOCKED;
            case FROZEN_PASSAGE:
                return DoorModeType.EMERGENCY_STATIC_STATE_UNLOCKED;
            case FROZEN_SECURE:
                return DoorModeType.EMERGENCY_STATIC_STATE_LOCKED;
            case PRIVACY_SECURED:
                return DoorModeType.CARD_ONLY;
            default:
                return null;
        }
    }

    @CheckForNull
    public static DevMod toDevMod(
        @CheckForNull DeviceModel deviceModel)
    {
        // Several device models collapse onto one DevMod: RM, RU and RMRU go to RMRU, and each
        // BE467/FE410 pair goes to an FE410 variant. A round trip through fromDevMod therefore
        // returns one fixed model of each group, not always the original one.
        if (deviceModel == null) return null;
        switch (deviceModel)
        {
            case GWE:
                return DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_GWE;
            case GWE2:
                return DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_GWE2;
            case NDE:
                return DevMod.DOOR_ALLEGION_ENGAGE_NDE_NDE;
            case NDEB:
                return DevMod.DOOR_ALLEGION_ENGAGE_NDE_NDEB;
            case LEMS:
                return DevMod.DOOR_ALLEGION_ENGAGE_LE_LEMS;
            case LEMB:
                return DevMod.DOOR_ALLEGION_ENGAGE_LE_LEMB;
            case LEMD:
                return DevMod.DOOR_ALLEGION_ENGAGE_LE_LEMD;
            case LEBMS:
                return DevMod.DOOR_ALLEGION_ENGAGE_LE_LEBMS;
            case LEBMB:
                return DevMod.DOOR_ALLEGION_ENGAGE_LE_LEBMB;
            case LEBMD:
                return DevMod.DOOR_ALLEGION_ENGAGE_LE_LEBMD;
            case CTE:
                return DevMod.DOOR_ALLEGION_ENGAGE_CTE;
            case RM:
            case RU:
            case RMRU:
                return DevMod.DOOR_ALLEGION_ENGAGE_RMRU;
            case RC11:
                return DevMod.DOOR_ALLEGION_ENGAGE_RC11;
            case RC15:
                return DevMod.DOOR_ALLEGION_ENGAGE_RC15;
            case RCK15:
                return DevMod.DOOR_ALLEGION_ENGAGE_RCK15;
            case RC:
                return DevMod.DOOR_ALLEGION_ENGAGE_RC;
            case BE467:
            case FE410:
                return DevMod.DOOR_ALLEGION_ENGAGE_CONTROL_FE410;
            case BE467B:
            case FE410B:
                return DevMod.DOOR_ALLEGION_ENGAGE_CONTROL_FE410B;
            case BE467BM:
            case FE410BM:
                return DevMod.DOOR_ALLEGION_ENGAGE_CONTROL_FE410BM;
            default:
                return null;
        }
    }

    @CheckForNull
    public static DeviceModel fromDevMod(@CheckForNull DevMod devMod)
    {
        if (devMod == null) return null;
        switch (devMod)
        {
            // The CONTROL parent model maps to FE410BM, the same as its BM variant.
            case DOOR_ALLEGION_ENGAGE_CONTROL:
            case DOOR_ALLEGION_ENGAGE_CONTROL_FE410BM:
                return DeviceModel.FE410BM;
            case IO_CONTROLLER_ALLEGION_ENGAGE_GWE:
                return DeviceModel.GWE;
            case IO_CONTROLLER_ALLEGION_ENGAGE_GWE2:
                return DeviceModel.GWE2;
            case DOOR_ALLEGION_ENGAGE_NDE_NDE:
                return DeviceModel.NDE;
            case DOOR_ALLEGION_ENGAGE_NDE_NDEB:
                return DeviceModel.NDEB;
            case DOOR_ALLEGION_ENGAGE_LE_LEMS:
                return DeviceModel.LEMS;
            case DOOR_ALLEGION_ENGAGE_LE_LEMB:
                return DeviceModel.LEMB;
            case DOOR_ALLEGION_ENGAGE_LE_LEMD:
                return DeviceModel.LEMD;
            case DOOR_ALLEGION_ENGAGE_LE_LEBMS:
                return DeviceModel.LEBMS;
            case DOOR_ALLEGION_ENGAGE_LE_LEBMB:
                return DeviceModel.LEBMB;
            case DOOR_ALLEGION_ENGAGE_LE_LEBMD:
                return DeviceModel.LEBMD;
            case DOOR_ALLEGION_ENGAGE_CTE:
                return DeviceModel.CTE;
            case DOOR_ALLEGION_ENGAGE_RMRU:
                return DeviceModel.RMRU;
            case DOOR_ALLEGION_ENGAGE_RC11:
                return DeviceModel.RC11;
            case DOOR_ALLEGION_ENGAGE_RC15:
                return DeviceModel.RC15;
            case DOOR_ALLEGION_ENGAGE_RCK15:
                return DeviceModel.RCK15;
            case DOOR_ALLEGION_ENGAGE_RC:
                return DeviceModel.RC;
            case DOOR_ALLEGION_ENGAGE_CONTROL_FE410:
                return DeviceModel.FE410;
            case DOOR_ALLEGION_ENGAGE_CONTROL_FE410B:
                return DeviceModel.FE410B;
            default:
                return null;
        }
    }

    // DevMod -> FirmwareUpdateMdl, via DeviceModel
    @CheckForNull
    public static FirmwareUpdateMdl toFirmwareUpdateMdl(@CheckForNull DevMod devMod)
    {
        // Goes through fromDevMod. The three LE models share the LE update model, and the three
        // LEB models share LEB.
        DeviceModel deviceModel = fromDevMod(devMod);
        if (deviceModel == null) return null;
        switch (deviceModel)
        {
            case NDE:
                return FirmwareUpdateMdl.NDE;
            case NDEB:
                return FirmwareUpdateMdl.NDEB;
            case LEMS:
            case LEMB:
            case LEMD:
                return FirmwareUpdateMdl.LE;
            case LEBMS:
            case LEBMB:
            case LEBMD:
                return FirmwareUpdateMdl.LEB;
            case CTE:
                return FirmwareUpdateMdl.CTE;
            case RM:
            case RU:
            case RMRU:
                return FirmwareUpdateMdl.RMRU;
            case BE467:
            case FE410:
                return FirmwareUpdateMdl.CONTROL;
            case BE467B:
            case FE410B:
                return FirmwareUpdateMdl.CONTROLB;
            case BE467BM:
            case FE410BM:
                return FirmwareUpdateMdl.CONTROLBM;
            default:
                return null;
        }
    }

    @CheckForNull
    static SoftwareUpdate extractPendingAsapSoftwareUpdate(@NonNull Door door) {
        // The first matching policy owned by the door wins. A policy whose update cannot be
        // extracted is passed over silently here, unlike in toConfig, which logs it.
        for (Policy policy : door.getPolicies()) {
            if ((policy.getOwnerDev() != null) && policy.getOwnerDev().equals(door)) {
                if (policy.getTemplateType() == PolicyTemplateType.SOFTWARE_UPDATE_ASAP) {
                    SoftwareUpdate softwareUpdate = CommonPolicies.extractSoftwareUpdate_DOOR_SOFTWARE_UPDATE(policy);
                    if (softwareUpdate != null) {
                        return softwareUpdate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the download URL for an Allegion Engage lock firmware image. The file
     * name has the form "<deviceModelName>_<fwVersion>_<filename>", where the
     * filename is the one set in the {@link SoftwareUpdate} entity.
     */
    @NonNull
    private static String buildEngageFirmwareUrl(@NonNull DeviceModel deviceModel, @NonNull SoftwareUpdate softwareUpdate, @CheckForNull AllegionEngageDriverConfig allegionEngageDriverConfig) {
        // Same file name rule as toConfig: device model name, version and stored file name joined
        // by underscores.
        String filename = deviceModel.getFirmwareDeviceModelName() + "_" + softwareUpdate.getVersionNumber() + "_" + softwareUpdate.getFilename();
        String host;
        if ((allegionEngageDriverConfig != null) && !NullSafe.isNullOrBlank(allegionEngageDriverConfig.getFirmwareUpdateHost())) {
            host = allegionEngageDriverConfig.getFirmwareUpdateHost();
        } else {
            host = DEFAULT_PUBLIC_FIRMWARE_HOST;
        }
        // lockwebserv hosts serve firmware under a different path than other hosts
        String pathPrefix = host.endsWith(".lockwebserv.com") ? "/firmware-container/" : "/fw/";
        return "http://" + host + pathPrefix + filename;
    }

    /**
     * Builds one firmware update entry per firmware update model for the child doors
     * that have a pending ASAP software update. A model whose doors are pending
     * conflicting firmware versions is skipped.
     */
    @NonNull
    public static List<GatewayDeviceInfoEdgeDeviceFirmwareUpdate> toEdgeDeviceFirmwareUrls(@NonNull List<Door> childDoors,
                @CheckForNull AllegionEngageDriverConfig allegionEngageDriverConfig,
                boolean lockFwUpgradeSupported) {
        // When gateway lock upgrades are not supported, nothing is built and an empty list is
        // returned.
        if (!lockFwUpgradeSupported) {
            return Collections.emptyList();
        }
        // An insertion-ordered map, so the output entries follow the order in which each update
        // model is first found among the child doors.
        Map<FirmwareUpdateMdl, List<PendingLockFirmware>> candidatesByMdl = new LinkedHashMap<>();
        for (Door door : childDoors) {
            SoftwareUpdate softwareUpdate = extractPendingAsapSoftwareUpdate(door);
            // A door is left out if it has no pending update, no update model, no version or file
            // name, or no device model. The remaining doors are grouped by update model.
            if (softwareUpdate == null) {
                continue;
            }
            DevMod devMod = door.getDevMod();
            FirmwareUpdateMdl mdl = toFirmwareUpdateMdl(devMod);
            if (mdl == null) {
                continue;
            }
            String fwVer = softwareUpdate.getVersionNumber();
            if ((fwVer == null) || (softwareUpdate.getFilename() == null)) {
                continue;
            }
            DeviceModel deviceModel = fromDevMod(devMod);
            if (deviceModel == null) {
                continue;
            }
            candidatesByMdl.computeIfAbsent(mdl, k -> new ArrayList<>()).add(new PendingLockFirmware(deviceModel, softwareUpdate, fwVer));
        }
        List<GatewayDeviceInfoEdgeDeviceFirmwareUpdate> result = new ArrayList<>();
        for (Map.Entry<FirmwareUpdateMdl, List<PendingLockFirmware>> group : candidatesByMdl.entrySet()) {
            FirmwareUpdateMdl mdl = group.getKey();
            List<PendingLockFirmware> candidates = group.getValue();
            // One gateway entry covers every door of a model, so all of them must want the same version
            Set<String> versions = new TreeSet<>();
            for (PendingLockFirmware candidate : candidates) {
                versions.add(candidate.firmwareVersion);
            }
            // A group whose doors want different versions is skipped as a whole. For example, two
            // LE doors pending different versions produce no LE entry.
            if (versions.size() > 1) {
                logger.warn("toEdgeDeviceFirmwareUrls: skipping firmware update model type " + mdl
                            + " -- " + candidates.size() + " doors pending conflicting versions " + versions
                            + ", and one gateway entry updates all of them");
                continue;
            }
            // Elect one image per model for the whole group: the candidate with the lowest DeviceModel ordinal.
            PendingLockFirmware chosen = candidates.get(0);
            // Only a strictly lower ordinal replaces the current choice, so on a tie the earliest
            // door in list order keeps it.
            for (PendingLockFirmware candidate : candidates) {
                if (candidate.deviceModel.ordinal() < chosen.deviceModel.ordinal()) {
                    chosen = candidate;
                }
            }
            if (candidates.size() > 1) {
                logger.info("toEdgeDeviceFirmwareUrls: firmware update model type " + mdl
                            + " covers " + candidates.size() + " doors; using the "
                            + chosen.deviceModel + " image for the group");
            }
            GatewayDeviceInfoEdgeDeviceFirmwareUpdate entry = new GatewayDeviceInfoEdgeDeviceFirmwareUpdate();
            entry.model = mdl;
            entry.firmwareVersion = chosen.firmwareVersion;
            // Download and implement times are both set to the immediate marker.
            entry.firmwareDownloadTime = new EngageDateTime(FIRMWARE_TIME_IMMEDIATELY);
            entry.firmwareImplementTime = new EngageDateTime(FIRMWARE_TIME_IMMEDIATELY);
            entry.firmwareUrl = buildEngageFirmwareUrl(chosen.deviceModel, chosen.softwareUpdate, allegionEngageDriverConfig);
            result.add(entry);
        }
        return result;
    }

    /** One pending ASAP firmware update found for a door. */
    private static final class PendingLockFirmware {
        final DeviceModel deviceModel;
        final SoftwareUpdate softwareUpdate;
        final String firmwareVersion;

        PendingLockFirmware(DeviceModel deviceModel, SoftwareUpdate softwareUpdate, String firmwareVersion) {
            this.deviceModel = deviceModel;
            this.softwareUpdate = softwareUpdate;
            this.firmwareVersion = firmwareVersion;
        }
    }

    /**
     * The mode used when leaving every auto-unlock entry and in the holiday fallbacks, where no
     * level mode applies.
     */
    public static final DoorModeType DEFAULT_DEFAULT_DOOR_MODE_TYPE = DoorModeType.CARD_ONLY;

    private static final SortableUserRecordComparator sortableUserRecordComparator = new SortableUserRecordComparator();

    /**
     * Loads the schedules, holiday calendar and enabled data layouts for the door and
     * builds its database request from them.
     */
    @NonNull
    public static DbRequest buildDbRequest(
            @NonNull Door door,
            @NonNull UserIdTracker userIdTracker,
            @CheckForNull EdgeDeviceParametersConfig edgeDeviceParametersConfig,
            @NonNull byte[] siteKeyBytes,
            @CheckForNull Integer overrideDbDownloadIntervalMinutes,
            @CheckForNull AllegionEngageDriverConfig allegionEngageDriverConfig,
            @NonNull Session session
    ) throws UnconvertableDomainObjectException {
        // Loads every schedule of the door's account, not only those linked to the door, so any
        // schedule a credential refers to can get an id.
        List<Sched> scheds = DbFacade.addAccountCriteria(door, session.createCriteria(Sched.class)).list();

        DoorConfig doorConfig = door.getDoorConfig();
        HolCal holCal = DbFacade.getSingletonHolCal(session, door);

        List<DataLayout> dataLayouts;
        // The door's own list is used when allDataLayouts is not true and either the flag is
        // explicitly false or the list is non-empty. For example, a null flag with two layouts on
        // the door uses those two, while a null flag with none uses every layout in the account.
        if (!NullSafe.equals(doorConfig.getAllDataLayouts(), true) && (doorConfig.getAllDataLayouts() != null || !doorConfig.getDataLayouts().isEmpty())) {
            dataLayouts = new ArrayList<DataLayout>(doorConfig.getDataLayouts());
        } else {
            dataLayouts = DbFacade.addAccountCriteria(door, session.createCriteria(DataLayout.class)).list();
        }

        // Disabled layouts are removed before sorting, so the layout indices in getBinaryFormat
        // count only enabled layouts.
        List<DataLayout> dataLayoutsFiltered = dataLayouts.stream()
                .filter(DataLayout::getEnabled).collect(Collectors.toList());

        DbFacade.sortDataLayoutsByPriority(dataLayoutsFiltered);

        return buildDbRequest(door, scheds, holCal, dataLayoutsFiltered, userIdTracker, edgeDeviceParametersConfig, siteKeyBytes, overrideDbDownloadIntervalMinutes, allegionEngageDriverConfig, session);
    }

    /**
     * Builds the database request for the door: user records, credential schedules,
     * auto-unlocks, holidays, configuration, access point settings and the next
     * database download time.
     */
    @NonNull
    public static DbRequest buildDbRequest(
            @NonNull Door door,
            @NonNull List<Sched> scheds,
            @CheckForNull HolCal holCal,
            @NonNull List<DataLayout> dataLayouts,
            @NonNull UserIdTracker userIdTracker,
            @CheckForNull EdgeDeviceParametersConfig edgeDeviceParametersConfig,
            @NonNull byte[] siteKeyBytes,
            @CheckForNull Integer overrideDbDownloadIntervalMinutes,
            @CheckForNull AllegionEngageDriverConfig allegionEngageDriverConfig,
            Session session
    ) throws UnconvertableDomainObjectException {
        String logPrefix = Logging.logPrefix(door) + "[" + new DoorRef(door) + "] ";
        DbRequest dbRequest = new DbRequest();
        Db db = dbRequest.db = new Db();
        // Same zone resolution as toConfig. It is used for validity dates, the access point start
        // time and the next download time.
        String timeZone = getTimeZone(door);
        final DateTimeZone dateTimeZone;
        if (timeZone != null) {
            dateTimeZone = DateTimeZone.forID(timeZone);
        } else {
            dateTimeZone = DateTimeZone.getDefault();
        }

        SchedsMap allSchedsMap = new SchedsMap();
        // No limit is applied here, so every access schedule gets an id, even past 16. The ids
        // actually used by records are squeezed together further down.
        List<CredentialSchedule> allCredentialSchedules = toCredentialSchedules(scheds, allSchedsMap, false);
        Set<Integer> credentialScheduleIdsInUse = new TreeSet<>();

        List<SortableUserRecord> sortableUserRecords = new ArrayList<>();
        // Credentials of the door's account, with their holders fetched in the same query.
        List<Cred> creds = DbFacade.addAccountCriteria(door, session.createCriteria(Cred.class))
                .setFetchMode("credHolder", FetchMode.JOIN)
                .list();
        // A single instant shared by every credential, so schedule decisions are consistent across
        // the whole build.
        DateTime now = new DateTime();
        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "buildDbRequest: found " + creds.size() + " Cred, "
                    + scheds.size() + " Sched, "
                    + allCredentialSchedules.size() + " CredentialSchedule, "
                    + dataLayouts.size() + " DataLayout");
        }
        for (Cred cred : creds) {
            if (logger.isTraceEnabled()) {
                logger.trace(logPrefix + "buildDbRequest:  considering: " + new CredRef(cred));
            }
            // Each credential is tried once for each data-layout index up to the tracker's count.
            // This gives one record per layout the credential can be encoded with.
            for (int dataLayoutIndex = 0; dataLayoutIndex < userIdTracker.getNumDataLayoutsToApplyWhenUnspecified(); ++dataLayoutIndex) {
                try {
                    SortableUserRecord sortableUserRecord = toUserRecord(cred, dateTimeZone, siteKeyBytes, door, allSchedsMap, dataLayouts, dataLayoutIndex, userIdTracker, now);
                    // Blocked records are dropped, so a credential with no usable schedule never
                    // reaches the device.
                    if (sortableUserRecord.userRecord.function == CredentialFunction.BLOCKED) {
                        if (logger.isTraceEnabled()) {
                            logger.trace(logPrefix + "buildDbRequest: " + new CredRef(cred) + ": dataLayoutIndex=" + dataLayoutIndex + ": blocked, skipping");
                        }
                    } else {
                        sortableUserRecords.add(sortableUserRecord);
                    }
                } catch (SkipDomainObjectException e) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(logPrefix + "buildDbRequest: " + new CredRef(cred) + ": dataLayoutIndex=" + dataLayoutIndex + ": " + e);
                    }
                } catch (UnconvertableDomainObjectException e) {
                    logger.warn(logPrefix + "buildDbRequest: " + new CredRef(cred) + ": dataLayoutIndex=" + dataLayoutIndex + ": " + e);
                }
            }
        }

        // Records are sorted before the cap, so the comparator, not the query order, decides which
        // subset is kept.
        Collections.sort(sortableUserRecords, sortableUserRecordComparator);
        List<UserRecord> userRecords = new ArrayList<>();
        int copied = 0;
        int skipped = 0;

        for (SortableUserRecord sortableUserRecord : sortableUserRecords) {
            // Records past the cap are only counted. They add no schedule ids, so they keep no
            // schedule in the compacted list.
            if (userRecords.size() >= MAX_CREDENTIALS_PER_DEVICE) {
                if (logger.isTraceEnabled()) {
                    logger.trace(logPrefix + "maximum credentials per device limit (" + MAX_CREDENTIALS_PER_DEVICE + ") reached, skipping: " + sortableUserRecord);
                }
                ++skipped;
            } else {
                // Only the records that are kept add their ids to credentialScheduleIdsInUse.
                for (Integer credentialScheduleId : sortableUserRecord.userRecord.credentialSchedules) {
                    if (credentialScheduleId == null) {
                        logger.warn(logPrefix + "buildDbRequest: userRecord.credentialSchedules contains null credentialScheduleId, skipping: " + sortableUserRecord);
                    } else {
                        credentialScheduleIdsInUse.add(credentialScheduleId);
                    }
                }
                userRecords.add(sortableUserRecord.userRecord);
                ++copied;
            }
        }
        logger.info(logPrefix + "buildDbRequest: copied " + copied + " Cred to UserRecord");
        if (skipped > 0) {
            logger.warn(logPrefix + "buildDbRequest: maximum credentials per device limit (" + MAX_CREDENTIALS_PER_DEVICE + ") reached, skipped: " + skipped);
        }

        db.userRecords = new UserRecords();
        // The request replaces the device's whole user list: deleteAll is set, all records go in
        // the add list, and the delete and update lists are empty.
        db.userRecords.deleteAll = true;
        db.userRecords.add = userRecords;
        db.userRecords._delete = new ArrayList<>();
        db.userRecords.update = new ArrayList<>();

        // Compaction runs whenever some id that was handed out is not used. For example, ids in
        // use {1,3,7} map 1→1, 3→2 and 7→3. Records are rewritten with the new ids, and only list
        // positions 1, 3 and 7 are kept, which being ascending become schedules 1, 2 and 3.
        if (credentialScheduleIdsInUse.size() != allCredentialSchedules.size()) {
            logger.info(logPrefix + "buildDbRequest: credentialScheduleIdsInUse.size=" + credentialScheduleIdsInUse.size()
                    + " differs from allCredentialSchedules.size=" + allCredentialSchedules.size() + ", remapping");
            // The goal in the for loop below is to make credentialScheduleID
            // values unused by any userRecord NOT assigned, so we don't bump up
            // against the limit indicated by MAX_CREDENTIAL_SCHEDULES_PER_DEVICE
            Map<Integer, Integer> credentialScheduleIdRemap = new HashMap<>();
            // Id 1 is always kept, because the 24x7 schedule sits at position 1.
            credentialScheduleIdRemap.put(1, 1);
            int nextRemappedId = 2;
            for (Integer credentialScheduleId : credentialScheduleIdsInUse) {
                if (credentialScheduleId == null) {
                    // nulls were skipped above
                } else if (credentialScheduleId == 1) {
                    // already mapped to itself
                } else {
                    // The map holds at most 16 ids, counting id 1. Once it is full, the remaining
                    // higher ids get no mapping.
                    if (credentialScheduleIdRemap.size() >= MAX_CREDENTIAL_SCHEDULES_PER_DEVICE) {
                        logger.warn(logPrefix + "buildDbRequest: Unable to add all schedules in use,"
                                + " credentialScheduleIdsInUse=" + credentialScheduleIdsInUse.size()
                                + ", MAX_CREDENTIAL_SCHEDULES_PER_DEVICE=" + MAX_CREDENTIAL_SCHEDULES_PER_DEVICE);
                        // stop, there is no further room in the space available
                        break;
                    }
                    logger.info(logPrefix + "buildDbRequest: remapping CredentialSchedule " + credentialScheduleId + "->" + nextRemappedId);
                    credentialScheduleIdRemap.put(credentialScheduleId, nextRemappedId++);
                }
            }
            for (UserRecord userRecord : userRecords) {
                if (logger.isTraceEnabled()) {
                    logger.trace(logPrefix + "buildDbRequest: processing userRecord: userID=" + userRecord.userID);
                }
                if (userRecord.credentialSchedules == null) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(logPrefix + "buildDbRequest: userRecord.userID=" + userRecord.userID + " had no credentialSchedules");
                    }
                } else {
                    if (logger.isTraceEnabled()) {
                        logger.trace(logPrefix + "buildDbRequest: userRecord.userID=" + userRecord.userID + " had " + userRecord.credentialSchedules.size() + " credentialSchedules: " + userRecord.credentialSchedules);
                    }
                    List<Integer> remappedCredentialSchedules = new ArrayList<>();
                    // Ids with no mapping are dropped from the record, so it refers only to
                    // schedules that are actually sent.
                    for (Integer j : userRecord.credentialSchedules) {
                        Integer remapped = credentialScheduleIdRemap.get(j);
                        if (remapped != null) {
                            remappedCredentialSchedules.add(remapped);
                        }

                    }
                    userRecord.credentialSchedules = remappedCredentialSchedules;
                }
            }
            List<CredentialSchedule> credentialSchedulesInUse_AndUnderLimit = new ArrayList<>();
            // Walks allCredentialSchedules with its 1-based position. This relies on
            // toCredentialSchedules keeping position and id lined up.
            int credentialScheduleIndex = 1;
            for (CredentialSchedule credentialSchedule : allCredentialSchedules) {
                if (credentialScheduleIdRemap.get(credentialScheduleIndex) != null) {
                    credentialSchedulesInUse_AndUnderLimit.add(credentialSchedule);
                }
                ++credentialScheduleIndex;
            }
            db.schedules = credentialSchedulesInUse_AndUnderLimit;
        } else {
            logger.info(logPrefix + "buildDbRequest: credentialScheduleIdsInUse.size=" + credentialScheduleIdsInUse.size()
                    + " is the same as allCredentialSchedules.size=" + allCredentialSchedules.size() + ", using all, as-is");
            // When every id handed out is in use, the list is sent unchanged and record ids need
            // no rewriting.
            db.schedules = allCredentialSchedules;
        }

        List<AutoUnlock> autoUnlock = new ArrayList<>();
        List<Holiday> holidays = new ArrayList<>();
        // Only the first scheduled-door-mode policy is used. With none, both lists stay empty.
        for (TemplatedPolicy p : door.getTemplatedPolicies()) {
            if (p.getType() == PolicyTemplateType.SCHEDULED_DOOR_MODE) {
                ScheduledDoorModePolicy scheduledDoorModePolicy = ObjectModel.proxySafeCast(p, ScheduledDoorModePolicy.class);
                autoUnlock = toAutoUnlocks(scheduledDoorModePolicy, DEFAULT_DEFAULT_DOOR_MODE_TYPE);
                holidays = toHolidays(scheduledDoorModePolicy, holCal, DEFAULT_DEFAULT_DOOR_MODE_TYPE);
                break;
            }
        }

        dbRequest.db.autoUnlock = autoUnlock;
        dbRequest.db.holidays = holidays;
        // The config is built with the same device report that buildDbRequest was given.
        dbRequest.config = toConfig(door, edgeDeviceParametersConfig, allegionEngageDriverConfig);

        // Same devModConfig resolution as in toConfig, needed here for the Wi-Fi settings and the
        // download interval.
        final DevModConfig devModConfig = door.getDevModConfig();
        final AllegionEngageDoorDevModConfig allegionEngageDoorDevModConfig;
        if ((devModConfig != null) && (devModConfig.getType() == DevModConfigType.DOOR_ALLEGION_ENGAGE)) {
            allegionEngageDoorDevModConfig = ObjectModel.proxySafeCast(devModConfig, AllegionEngageDoorDevModConfig.class);
        } else {
            allegionEngageDoorDevModConfig = new AllegionEngageDoorDevModConfig();
        }
        // The access point config is attached only when the door has Wi-Fi settings.
        if (allegionEngageDoorDevModConfig.getWifiSettings() != null) {
            dbRequest.apConfigNew = toNewAccessPointConfig(allegionEngageDoorDevModConfig.getWifiSettings(), dateTimeZone);
        }

        Integer dbDownloadIntervalHours = allegionEngageDoorDevModConfig.getDbDownloadIntervalHours();
        if (dbDownloadIntervalHours == null || dbDownloadIntervalHours == 0) {
            dbDownloadIntervalHours = DEFAULT_DB_DOWNLOAD_INTERVAL_HOURS;
        }
        // now is taken again, so the download time counts from the end of the build rather than
        // its start.
        now = new DateTime();
        if (overrideDbDownloadIntervalMinutes != null) {
            logger.info(logPrefix + "using overrideDbDownloadIntervalMinutes=" + overrideDbDownloadIntervalMinutes
                    + " instead of dbDownloadIntervalHours=" + dbDownloadIntervalHours);
        }
        DateTime nextDbDownloadDateTime = calculateNextDbDownloadDateTime(now, dbDownloadIntervalHours, allegionEngageDoorDevModConfig.getDbDownloadIntervalAlignment(), overrideDbDownloadIntervalMinutes);
        dbRequest.dbDownloadTime = new EngageDateTime(nextDbDownloadDateTime.toDate(), true, dateTimeZone);
        // Version stamp for this request, from AllegionEngageJsonUtils.
        dbRequest.nextDbVersionTimestamp = AllegionEngageJsonUtils.generateNextDbVersionTimestamp();

        return dbRequest;
    }

	static DateTime calculateNextDbDownloadDateTime(@NonNull DateTime now, int dbDownloadIntervalHours, @CheckForNull Time alignmentTime, @CheckForNull Integer overrideDbDownloadIntervalMinutes)
	{
		// Validate dbDownloadIntervalHours
		if (dbDownloadIntervalHours <= 0)
		{
			// Bad values are logged but not corrected. A non-positive interval skips alignment and
			// is added as it is.
			logger.warn("calculateNextDbDownloadDateTime: invalid dbDownloadIntervalHours="+dbDownloadIntervalHours+" (should be positive); using value as-is");
		}
		else if (dbDownloadIntervalHours > 168)
		{
			logger.warn("calculateNextDbDownloadDateTime: unusually large dbDownloadIntervalHours="+dbDownloadIntervalHours+" (>168 hours/1 week)");
		}

		if (overrideDbDownloadIntervalMinutes != null)
		{
			// Override minutes take precedence over both the hours and the alignment time.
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
			// Alignment is used only for a positive interval that divides 24 (1, 2, 3, 4, 6, 8, 12
			// or 24 hours), so the slots fall at the same times every day.
			LocalTime localAlignmentTime = alignmentTime.toLocalTime();
			int alignmentHour = localAlignmentTime.getHour();
			int alignmentMinute = localAlignmentTime.getMinute();
			int alignmentSecond = localAlignmentTime.getSecond();
			// The candidate is now's date fields combined with the alignment time, in the JVM
			// default zone, which is what this Joda constructor uses.
			DateTime nextAlignedTime = new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), alignmentHour, alignmentMinute, alignmentSecond, 0);
			if (logger.isDebugEnabled())
				logger.debug("calculateNextDbDownloadDateTime: alignment path, jvmTimezone="+TimeZone.getDefault().getID()+", now="+now+", alignmentTime.toString()="+alignmentTime+", alignmentTime.getTime()="+alignmentTime.getTime()+"ms, alignmentTime.toLocalTime()="+localAlignmentTime+", dbDownloadIntervalHours="+dbDownloadIntervalHours+", nextAlignedTime(before adjustment)="+nextAlignedTime);
			// Step back to an aligned slot at or before now, then forward to the first slot at least 5 minutes ahead
			while (nextAlignedTime.isAfter(now))
				nextAlignedTime = nextAlignedTime.minusHours(dbDownloadIntervalHours);
			// After first stepping back to a slot at or before now, this steps forward to the
			// first slot at least five minutes ahead. For example, now 10:17 with interval 6 and
			// alignment 02:00 gives 14:00. Now 13:57 gives 20:00, because 14:00 is too close.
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
			// Alignment is ignored when the interval does not divide 24; the plain interval below
			// is used instead.
			logger.warn("calculateNextDbDownloadDateTime: alignmentTime="+alignmentTime+" configured but dbDownloadIntervalHours="+dbDownloadIntervalHours+" does not divide evenly into 24; alignment will be ignored");
		}

		// The plain interval path, also used when there is no alignment time or the alignment is
		// ignored.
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

		// With no config, or alerts neither enabled nor limited, nothing counts as an alert.
		if (config.wifiAlertEnable!=WifiAlertEnable.ENABLED && config.wifiAlertEnable!=WifiAlertEnable.LIMIT_IMMEDIATE_ALERT)
			return false;

		// Selections are compared with "0x" plus the first four hex digits of the audit code, ignoring case
		List<String> wifiAlertSelection = config.wifiAlertSelection;
		if ((wifiAlertSelection != null) && (!wifiAlertSelection.isEmpty()))
		{
			// An eight-character hex code is expected, and only its first four digits are
			// compared. For example, "ABCD1234" matches a selection entry "0xabcd". An empty
			// selection matches nothing.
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
		// The name has the form "version - description".
		result.setName(src.version+" - "+src.description);
		result.setDevPlatform(DevPlatform.ALLEGION_ENGAGE);
		DevMod devMod = Domain2AllegionEngage.toDevMod(src.deviceType);
		result.setDevMod(devMod);
		// An unknown device type gives a null model and falls back to the DOOR device type.
		result.setDevType(devMod!=null ? devMod.getDevType() : DevType.DOOR);
		result.setVersionNumber(src.version);
		// Parsed with the Joda formatter on SamFirmwareInfo. A malformed release date throws
		// IllegalArgumentException.
		java.util.Date releaseDate = SamFirmwareInfo.RELEASE_DATE_FORMAT.parseDateTime(src.releaseDate).toDate();
		result.setVersionTime(releaseDate);
		// getDefaultPath is given the result itself, so the fields set above are already in place
		// when it runs.
		result.setPath(SoftwareUpdate.getDefaultPath(result));
		result.setFilename(src.name);
		return result;
	}

	public static NewAccessPointConfig toNewAccessPointConfig(@NonNull AllegionEngageWiFiSettings wifiSettings, DateTimeZone dateTimeZone)
	{
		NewAccessPointConfig result = new NewAccessPointConfig();

		// The new access point config is enabled only when the settings say so explicitly. A null
		// value counts as disabled.
		result.apConfigNewEnable = NullSafe.equals(wifiSettings.getEnabled(), true);
		result.ssidNew = wifiSettings.getSsid();
		result.usernameNew = wifiSettings.getUsername();
		result.passwordNew = wifiSettings.getPassword();

		// Security type and start time are set only when present. The start time is given in the
		// door's zone.
		if (wifiSettings.getSecurityType() != null)
			result.wifiSecurityNew = toWifiSecurity(wifiSettings.getSecurityType());

		if (wifiSettings.getEffective() != null)
			result.apConfigNewStartTime = new EngageDateTime(wifiSettings.getEffective(), true, dateTimeZone);

		return result;
	}

	public static WifiSecurity toWifiSecurity(@NonNull WifiSecurityType t)
	{
		// Both WPA generations map to the personal mode, and both enterprise variants to the
		// enterprise mode. Any other type throws IllegalArgumentException, which buildDbRequest
		// does not catch.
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
