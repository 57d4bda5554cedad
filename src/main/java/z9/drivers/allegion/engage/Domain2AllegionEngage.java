package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.math.BigDecimal;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;
import org.joda.time.DateTimeZone;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.commondata.CommonScheds;
import z9.drivers.SchedHardwareSupport;
import z9.drivers.SkipDomainObjectException;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.allegion.engage.audits.AuditCode;
import z9.drivers.allegion.engage.audits.AuditCodeAndData;
import z9.drivers.allegion.engage.json.CredentialSchedule;
import z9.drivers.allegion.engage.json.EdgeDeviceAudit;
import z9.drivers.allegion.engage.json.enums.BatteryStatus;
import z9.drivers.allegion.engage.json.enums.DatabaseDownloadStatus;
import z9.drivers.allegion.engage.json.enums.ScheduleDay;
import z9.obfuscation.Obfuscate;
import z9.om.Color;
import z9.om.dev.DevMod;
import z9.om.dev.state.BatteryState;
import z9.om.dev.state.CommActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.Door;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtCodeAndSubCode;
import z9.om.evt.EvtSubCode;
import z9.om.sched.Sched;
import z9.om.sched.SchedDay;
import z9.om.sched.SchedElement;
import z9.om.sched.SchedUses;
import z9.util.Bytes;
import z9.util.Dates;
import z9.util.Logging;
import z9.util.Strings;
import z9.util.UnobfuscatedLoggerFactory;
import z9.xml.SchedRef;

/**
 * Conversions from the platform's domain objects to Allegion Engage objects and
 * from Allegion Engage audits and states back to domain events and states.
 */
@Obfuscate
public class Domain2AllegionEngage{
	private final static Logger logger = UnobfuscatedLoggerFactory.getLogger(Domain2AllegionEngage.class, "z9.drivers.allegion.engage", "Domain2AllegionEngage");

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

	public static final int MAX_CREDENTIALS_PER_DEVICE = 5000;

	public static final int DEFAULT_DB_DOWNLOAD_INTERVAL_HOURS = 24;

	/**
	 * Whether blocked user records are downloaded to the lock.
	 */
	static final boolean DOWNLOAD_BLOCKED_USER_RECORDS = false;

	private static final String FIRMWARE_TIME_IMMEDIATELY = "0";

	private static final String DEFAULT_PUBLIC_FIRMWARE_HOST = "fw1.lockwebserv.com";

	/**
	 * Longest credential schedule, in minutes.
	 */
	static final int MAX_CREDENTIAL_SCHEDULE_LENGTH_IN_MINUTES = 1439;

	/**
	 * Limit, in years ahead, for holidays.
	 */
	static final int MAX_YEARS_IN_FUTURE_FOR_HOLIDAYS = 10;

	public static class SchedsMap{
		public final static int alwaysIndex = 1;
		public Map<Integer, Set<Integer>> map = new HashMap<>();// unid->indices
	}

	public static EvtBuilder toEvt(Door door, EdgeDeviceAudit audit, @CheckForNull EdgeDeviceAudit nextSuccessAudit, DateTimeZone dtz) throws UnconvertableDomainObjectException{
		return toEvt(door, audit, nextSuccessAudit, dtz, false);
	}

	public static EvtBuilder toEvt(Door door, EdgeDeviceAudit audit, @CheckForNull EdgeDeviceAudit nextSuccessAudit, DateTimeZone dtz, boolean gatewayLinked) throws UnconvertableDomainObjectException{
		final AuditCodeAndData auditCodeAndData;
		try{
			auditCodeAndData = audit.getAuditCodeAndData();
		}catch(Exception e){
			throw new UnconvertableDomainObjectException(e);
		}

		final AuditCodeAndData nextAuditCodeAndData;
		if(nextSuccessAudit==null)
			nextAuditCodeAndData = null;
		else try{
			nextAuditCodeAndData = nextSuccessAudit.getAuditCodeAndData();
		}catch(Exception e){
			throw new UnconvertableDomainObjectException(e);
		}

		if(auditCodeAndData.code==null) throw new UnconvertableDomainObjectException("Unknown code for: "+audit);
		final EvtCodeAndSubCode evtCodeAndSubCode = toEvtCodeAndSubCode(auditCodeAndData.code, nextAuditCodeAndData==null?null:nextAuditCodeAndData.code, gatewayLinked);
		final DevAspect devAspect = Domain2AllegionEngage.toDevAspect(auditCodeAndData.code, gatewayLinked);

		final EvtCode evtCode = evtCodeAndSubCode.evtCode;

		final EvtBuilder b = new EvtBuilder(evtCode);
		if(evtCodeAndSubCode.evtSubCode!=null) b.evtSubCode(evtCodeAndSubCode.evtSubCode);
		if(devAspect!=null) b.devAspect(devAspect);
		b.dev(door);

		try{
			b.hwDateTime_CheckAccuracy(audit.time.getTime(dtz));
		}catch(Exception e){
			throw new UnconvertableDomainObjectException(e);
		}

		if(evtCode==EvtCode.EXTERNAL){
			b.externalEvtCodeId(Strings.leftZeroPad(Bytes.toHexString(auditCodeAndData.code.toIntegerZeroData()), 8));
			b.externalEvtCodeText(auditCodeAndData.code.description);
			if(auditCodeAndData.code==AuditCode.USER_DATABASE_CORRUPT){
				b.bgColor(Color.parseHtmlColorString("#FFEE58"));
			}
		}

		if(auditCodeAndData.data!=null){
			switch(auditCodeAndData.code){
				case LOW_BATTERY:
				case CRITICAL_BATTERY:
				case BATTERY_LEVEL:
					final BigDecimal rawValue = BigDecimal.valueOf(auditCodeAndData.data.intValue());
					b.rawValue(rawValue);
					b.cookedValue(rawValue.divide(BigDecimal.valueOf(1000)));
					b.devAspect(DevAspect.BATTERY_LEVEL);
					break;
				default:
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
		return toEvtCodeAndSubCode(auditCode, nextAuditCode, false);
	}

	/**
	 * CONNECTED_TO_APP yields TAMPER if gatewayLinked, else EXTERNAL.
	 */
	public static EvtCodeAndSubCode toEvtCodeAndSubCode(@NonNull AuditCode auditCode, @CheckForNull AuditCode nextAuditCode, boolean gatewayLinked){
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
			default:
				return EvtCodeAndSubCode.EXTERNAL;
		}
	}

	/**
	 * Converts a database download status to a comm activity state: DOWNLOAD
	 * while a download is pending, in progress or suspended, else IDLE.
	 */
	public static CommActivityState toCommActivityState(@CheckForNull DatabaseDownloadStatus src){
		if(src==null) return null;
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
		SchedHardwareSupport.requireBasicWeeklySched(src);
		final List<CredentialSchedule> result = new ArrayList<>();//never returns null

		if(!SchedUses.getAccess(src.getUses())){
			if(logger.isTraceEnabled()) logger.trace(Logging.logPrefix(src)+"toCredentialSchedules: "+Logging.toRefString(src)+": !uses.access, returning empty list, uses="+src.getUses());
			return result;
		}

		for(SchedElement e : DbFacade.getSortedElements(src)){
			try{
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
		final List<CredentialSchedule> result = new ArrayList<>();//never returns null

		int index = 1;

		/*
		 * The explicit 24x7 schedule goes first, at SchedsMap.alwaysIndex.
		 */

		final Sched always = CommonScheds.EXPLICIT_24_7();
		always.getUses().setAccess(true);
		List<CredentialSchedule> resultThisSched = toCredentialSchedules(always);
		if(resultThisSched.size()!=1) throw new RuntimeException("Expected 1 result for always: "+resultThisSched.size());

		index++;
		result.addAll(resultThisSched);

		for(Sched sched : src){
			if(logger.isTraceEnabled()) logger.trace(Logging.logPrefix(sched)+"toCredentialSchedules: considering "+Logging.toRefString(sched));

			try{
				if(!SchedUses.getAccess(sched.getUses())){
					if(logger.isTraceEnabled()) logger.trace(Logging.logPrefix(sched)+"toCredentialSchedules: "+Logging.toRefString(sched)+": !uses.access, skipping, uses="+sched.getUses());
					continue;
				}

				resultThisSched = toCredentialSchedules(sched);
				if(logger.isTraceEnabled()) logger.trace(Logging.logPrefix(sched)+"toCredentialSchedules: "+Logging.toRefString(sched)+": toCredentialSchedules returned list of size "+resultThisSched.size());

				final Set<Integer> indices = new TreeSet<>();
				for(int i = 0; i<resultThisSched.size(); i++){
					if(index>Domain2AllegionEngage.MAX_CREDENTIAL_SCHEDULES_PER_DEVICE&&limitToMaxCredentialSchedulesPerDevice){
						logger.warn(Logging.logPrefix(sched)+"toCredentialSchedules: Unable to add all "+resultThisSched.size()+" element(s) from "+new SchedRef(sched)+" reached MAX_CREDENTIAL_SCHEDULES_PER_DEVICE="+Domain2AllegionEngage.MAX_CREDENTIAL_SCHEDULES_PER_DEVICE);
						break;
					}
					indices.add(index++);
				}
				schedsMap.map.put(sched.getUnid(), indices);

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

		final Time start = src.getStart();
		if(start==null) throw new UnconvertableDomainObjectException("Missing: start");
		final Time stop = src.getStop();
		if(stop==null) throw new UnconvertableDomainObjectException("Missing: stop");

		final int startHour = Dates.extractHours(start);
		final int startMinute = Dates.extractMinutes(start);
		final int stopHour = Dates.extractHours(stop);
		final int stopMinute = Dates.extractMinutes(stop);
		final int stopSecond = Dates.extractSeconds(stop);

		if(startHour>stopHour||(startHour==stopHour&&startMinute>stopMinute)) throw new UnconvertableDomainObjectException("start after stop");
		else if(startHour==stopHour&&startMinute==stopMinute) throw new UnconvertableDomainObjectException("start equals stop");

		final int startMinuteOfDay = startHour*60+startMinute;
		final int stopMinuteOfDay = stopHour*60+stopMinute;
		int lengthInMinutes = stopMinuteOfDay-startMinuteOfDay;

		/*
		 * A stop at second 59 includes its whole last minute.
		 */
		if(stopSecond==59){
			lengthInMinutes++;
		}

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

		result.startHour = startHour;
		result.startMinute = startMinute;
		result.length = lengthInMinutes;

		return result;
	}

}
