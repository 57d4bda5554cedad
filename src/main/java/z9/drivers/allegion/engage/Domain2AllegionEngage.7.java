package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.joda.time.DateTimeZone;
import z9.drivers.SkipDomainObjectException;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.allegion.engage.json.enums.AutoUnlockAction;
import z9.drivers.allegion.engage.json.enums.BatteryFailState;
import z9.drivers.allegion.engage.json.enums.CommFailSafeMode;
import z9.drivers.allegion.engage.json.enums.ConfigType;
import z9.drivers.allegion.engage.json.enums.DeviceModel;
import z9.drivers.allegion.engage.json.enums.FirmwareUpdateMdl;
import z9.drivers.allegion.engage.json.enums.HolidayAction;
import z9.drivers.allegion.engage.json.enums.IClassFormat;
import z9.drivers.allegion.engage.json.enums.KeyboardOutputFormat;
import z9.drivers.allegion.engage.json.enums.LockState_State;
import z9.drivers.allegion.engage.json.enums.LockState_Status;
import z9.drivers.allegion.engage.json.enums.PIVConfig;
import z9.drivers.allegion.engage.json.enums.ReaderSensitivity;
import z9.drivers.allegion.engage.json.enums.WifiAlertEnable;
import z9.drivers.allegion.engage.om.AllegionEngageBatteryFailState;
import z9.drivers.allegion.engage.om.AllegionEngageCommFailSafeMode;
import z9.drivers.allegion.engage.om.AllegionEngageConfigType;
import z9.drivers.allegion.engage.om.AllegionEngageIClassFormat;
import z9.drivers.allegion.engage.om.AllegionEngageKeyboardOutputFormat;
import z9.drivers.allegion.engage.om.AllegionEngagePIVConfig;
import z9.drivers.allegion.engage.om.AllegionEngageReaderSensitivity;
import z9.drivers.allegion.engage.om.AllegionEngageWifiAlertEnable;
import z9.obfuscation.Obfuscate;
import z9.om.dev.DevMod;
import z9.om.dev.types.DoorModeType;
import z9.util.Bytes;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Converts between Allegion Engage device, lock and door-mode values and their domain
 * equivalents, and builds daylight-savings transition descriptions from time zones.
 */
@Obfuscate
public class Domain2AllegionEngage
{
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(Domain2AllegionEngage.class,
            "z9.drivers.allegion.engage", "Domain2AllegionEngage");

    static class AllegionEngageDstTransitionRules
    {
        public Boolean dstEnable;
        public String dstStart;
        public String dstEnd;
    }

    static final String NO_DST_START_END = null; // None, i.e. DST disabled

    @NonNull
    private static AllegionEngageDstTransitionRules toAllegionEngageDstTransitionRules(DateTimeZone dateTimeZone, Boolean ignoreDaylightSavings)
    {
        AllegionEngageDstTransitionRules result = new AllegionEngageDstTransitionRules();
        boolean hasDst = !dateTimeZone.isFixed(); // Does not imply it has transition rules though
        result.dstEnable = hasDst && !NullSafe.equals(ignoreDaylightSavings, Boolean.TRUE);
        if (result.dstEnable)
        {
            try
            {
                ZoneId zoneId = ZoneId.of(dateTimeZone.getID());
                ZoneRules zoneRules = zoneId.getRules();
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
                    throw new Exception("Expected exactly 2 transition rules: " + transitionRules.size());
                }
                else
                {
                    // The DST start rule is the one that increases the offset
                    boolean reverse = transitionRules.get(0).getOffsetBefore().getTotalSeconds() >
                            transitionRules.get(0).getOffsetAfter().getTotalSeconds();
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
        int month = r.getMonth().getValue(); // 1..12
        int dayOfWeek = toSundayIsZeroDayOfWeek(r.getDayOfWeek()); // 0..6
        int weekNumber = 1 + (r.getDayOfMonthIndicator() / 7); // 1-based week of month
        int hour = r.getLocalTime().getHour(); // 0..23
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

}
