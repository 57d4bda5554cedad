package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import z9.db.DbFacade;
import z9.drivers.SchedHardwareSupport;
import z9.drivers.SkipDomainObjectException;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.access.RestrictionEvaluator;
import z9.drivers.allegion.engage.json.AutoUnlock;
import z9.drivers.allegion.engage.json.EngageDateTime;
import z9.drivers.allegion.engage.json.Holiday;
import z9.drivers.allegion.engage.json.enums.CredentialFunction;
import z9.obfuscation.Obfuscate;
import z9.om.cred.CommandCredTemplateType;
import z9.om.dev.types.DoorModeType;
import z9.om.policy.templated.ScheduledDoorModePolicy;
import z9.om.sched.Hol;
import z9.om.sched.HolCal;
import z9.om.sched.Sched;
import z9.om.sched.SchedDay;
import z9.om.sched.SchedElement;
import z9.om.sched.SchedLevel;
import z9.util.Dates;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;
import z9.xml.SchedRef;

@Obfuscate
public class Domain2AllegionEngage {
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(Domain2AllegionEngage.class, "z9.drivers.allegion.engage", "Domain2AllegionEngage");
	
//---------------------	
//
//Overall Requirements
//
//---------------------	
	
	static final EngageDateTime USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME = new EngageDateTime("20100101000000"); //January 1st, 2010	
	static final EngageDateTime USER_RECORD_NO_EXPIRATION_DATE_TIME = new EngageDateTime("21351231235959");
	
	static final boolean SUPPORT_PIN = false; //PIN support is disabled
	static final boolean SUPPORT_PIN_ONLY = false;
	static final boolean SUPPORT_SUPERVISED_CREDENTIALS = false;
	
	static final int ALWAYS_CREDENTIAL_SCHEDULE_INDEX = 1;
	static final boolean CHOOSE_FIRST_AVAILABLE_DATA_LAYOUT_FOR_ANY_DATA_LAYOUT = true;
	
	static final int DEFAULT_STRIKE_TIME = 3000;
	static final int DEFAULT_HELD_TIME = 20000;
	static final int DEFAULT_EXT_STRIKE_TIME = 30000;
	
	static final int MAX_DOOR_HELD_TIME_SECS = 254;
		
	static final boolean DEFAULT_ENABLE_AUDITS = true;
	
		
//--------------------------
//
//Auto Unlock
//
//--------------------------

	public static List<AutoUnlock> toAutoUnlocks(@NonNull ScheduledDoorModePolicy src, @NonNull DoorModeType defaultDoorModeType) throws UnconvertableDomainObjectException {
		Sched sched = src.getSched();
		if (sched == null) {
			throw new UnconvertableDomainObjectException("No Sched");
		}		
		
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
		SchedHardwareSupport.requireBasicWeeklySched(src);
		
		List<AutoUnlock> result = new ArrayList<AutoUnlock>();
		for (SchedElement e : DbFacade.getSortedElements(src)) {
			try {
				AutoUnlock autoUnlock_Active = toAutoUnlock(e, true, doorModeType_Active);
				AutoUnlock autoUnlock_Inactive = toAutoUnlock(e, false, doorModeType_Inactive);
				
				//skip the autoUnlock, which would make the list too big
				if ( result.size() + 2 >= 16 ) {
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
				AutoUnlock autoUnlock_Inactive = toAutoUnlock(e, false, defaultDoorModeType);
				
				//skip the autoUnlock, which would make the list too big
				if ( result.size() + 2 >= 16 ) {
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
		if ( stopSecond == 59 && (stopMinute != 59 || stopHour != 23) ) {
			stopSecond = 0;
			stopMinute++;
			if (stopMinute > 59) {
				stopMinute = 0;
				stopHour++;
			}
		}
		
		if (!(startHour < stopHour || (startHour == stopHour && startMinute <= stopMinute))) {
			throw new UnconvertableDomainObjectException("start after stop");
		}
		if (startHour == stopHour && startMinute == stopMinute) {
			throw new UnconvertableDomainObjectException("start equals stop");			
		}
		
		AutoUnlock result = new AutoUnlock();
		
		result.days = new ArrayList<>();
		for (SchedDay srcSchedDay : new TreeSet<>(src.getSchedDays())) { //sorted and without duplicates
			result.days.add(toScheduleDay(srcSchedDay));
		}
		
		if (onActive) {
			result.startHour = startHour;
			result.startMinute = startMinute;
		}
		else {
			result.startHour = stopHour;
			result.startMinute = stopMinute;
		}
		
		result.action = toAutoUnlockAction(doorModeType);
		
		
		return result;
	}
	

//--------------------------
//
//Holiday
//
//--------------------------
	
	public static List<Holiday> toHolidays(@NonNull ScheduledDoorModePolicy src, @CheckForNull HolCal holCal, @NonNull DoorModeType defaultDoorModeType) throws UnconvertableDomainObjectException {
		Sched sched = src.getSched();
		if (sched == null) {
			throw new UnconvertableDomainObjectException("No Sched");
		}

		List<Holiday> result = new ArrayList<Holiday>();
		if (holCal == null) {
			return result;
		}

		List<Hol> hols = DbFacade.getSortedElements_IgnoreYear(holCal);
		if ( hols.isEmpty() ) { //assertion: hols not null
			return result;
		}
		
		// config for this year and the next 10 years
		
		long now = System.currentTimeMillis();
		DateTime nowDateTime = new DateTime(now);
		
		Date today = new Date(now);
		int thisYear = Dates.extractYear(today);
		for ( int yearOffset = 0; yearOffset <= 10; yearOffset++) {
			int year = thisYear + yearOffset;
			
			for (Hol hol : hols) {
				int holYear = Dates.extractYear(hol.getDate());
				if ( holYear > year ) {
					continue;
				}
				
				int i;
				
				if (hol.isRepeat()) {
					if ( hol.getNumYearsRepeat() != null ) {
						if ( holYear + hol.getNumYearsRepeat() > year ) {
							//does not repeat more than X times, skip
							continue;
						}
					}
					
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
				if (holDateTime.isBefore(nowDateTime.minusDays(1))) {
					//don't consider a holiday, which is definitely before today
					continue;
				}
				
				
				//skip the hol, which would make the list too big
				if ( result.size() + 1 >= 32 ) {
					logger.warn("Unable to add all elements from " + new SchedRef(sched) + " reached MAX_HOLIDAYS_PER_DEVICE=32");
					break;
				}
				
				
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
		boolean anyApplies = false;
		
		SchedHardwareSupport.requireBasicWeeklySched(src);
		for (SchedElement e : src.getElements()) {
			try {
				if (!appliesOnHol(e, hol)) {
					continue;
				}
				
				Holiday holiday = toHoliday(e, hol, plusYears, doorModeType_Active);
				
				//skip the hol, which would make the list too big
				if ( result.size() + 1 >= 32 ) {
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
				
				Holiday holiday = toHoliday(e, hol, plusYears, doorModeType_Inactive);
				
				//skip the hol, which would make the list too big
				if ( result.size() + 1 >= 32 ) {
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
				if ( result.size() + 1 >= 32 ) {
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
				
				Holiday holiday = toHoliday(e, hol, plusYears, defaultDoorModeType);
				
				//skip the hol, which would make the list too big
				if ( result.size() + 1 >= 32 ) {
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
			return RestrictionEvaluator.matchAnyHolType(e, hol.getHolTypes());
		}		
	}
	
	@NonNull
	public static Holiday toHoliday(@NonNull SchedElement src, @NonNull Hol hol, int plusYears,
			@NonNull DoorModeType doorModeType
			) throws UnconvertableDomainObjectException
	{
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
		if ( stopSecond == 59 && (stopMinute != 59 || stopHour != 23) ) {
			stopSecond = 0;
			stopMinute++;
			if (stopMinute > 59) {
				stopMinute = 0;
				stopHour++;
			}
		}
		
		if (!(startHour < stopHour || (startHour == stopHour && startMinute <= stopMinute))) {
			throw new UnconvertableDomainObjectException("start after stop");
		}
		if (startHour == stopHour && startMinute == stopMinute) {
			throw new UnconvertableDomainObjectException("start equals stop");			
		}
		
		Time startTime = Dates.buildSqlTime(startHour, startMinute, startSecond);
		Time stopTime = Dates.buildSqlTime(stopHour, stopMinute, stopSecond);
		
		Date holDate = hol.getDate();
		int year = Dates.extractYear(holDate) + plusYears;
		int month = Dates.extractMonth(holDate);
		int day = Dates.extractDay(holDate);
		Date holDateToUse = Dates.buildSqlDate(year, month, day);
		
		
		Holiday result = new Holiday();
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
}
