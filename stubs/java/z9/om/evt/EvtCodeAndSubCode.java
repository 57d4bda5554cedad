// Stand-in for the Z9 platform's class: an event code with its optional sub-code.
package z9.om.evt;

public class EvtCodeAndSubCode {
    public static final EvtCodeAndSubCode BATTERY_LOW = new EvtCodeAndSubCode(EvtCode.BATTERY_LOW, null);
    public static final EvtCodeAndSubCode BATTERY_CRITICAL = new EvtCodeAndSubCode(EvtCode.BATTERY_CRITICAL, null);
    public static final EvtCodeAndSubCode BATTERY_LEVEL = new EvtCodeAndSubCode(EvtCode.BATTERY_LEVEL, null);
    public static final EvtCodeAndSubCode TAMPER = new EvtCodeAndSubCode(EvtCode.TAMPER, null);
    public static final EvtCodeAndSubCode EXTERNAL = new EvtCodeAndSubCode(EvtCode.EXTERNAL, null);
    public static final EvtCodeAndSubCode DOOR_ACCESS_GRANTED = new EvtCodeAndSubCode(EvtCode.DOOR_ACCESS_GRANTED, null);
    public static final EvtCodeAndSubCode DOOR_ACCESS_DENIED = new EvtCodeAndSubCode(EvtCode.DOOR_ACCESS_DENIED, null);
    public static final EvtCodeAndSubCode DOOR_UNLOCKED = new EvtCodeAndSubCode(EvtCode.DOOR_UNLOCKED, null);
    public static final EvtCodeAndSubCode DOOR_LOCKED = new EvtCodeAndSubCode(EvtCode.DOOR_LOCKED, null);
    public static final EvtCodeAndSubCode MOMENTARY_UNLOCK = new EvtCodeAndSubCode(EvtCode.MOMENTARY_UNLOCK, null);
    public static final EvtCodeAndSubCode DOOR_MODE_CARD_ONLY = new EvtCodeAndSubCode(EvtCode.DOOR_MODE_CARD_ONLY, null);
    public static final EvtCodeAndSubCode DOOR_MODE_STATIC_STATE_UNLOCKED =
            new EvtCodeAndSubCode(EvtCode.DOOR_MODE_STATIC_STATE_UNLOCKED, null);
    public static final EvtCodeAndSubCode DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED =
            new EvtCodeAndSubCode(EvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED, null);
    public static final EvtCodeAndSubCode DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED =
            new EvtCodeAndSubCode(EvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED, null);
    public static final EvtCodeAndSubCode DOOR_FORCED = new EvtCodeAndSubCode(EvtCode.DOOR_FORCED, null);
    public static final EvtCodeAndSubCode DOOR_HELD = new EvtCodeAndSubCode(EvtCode.DOOR_HELD, null);
    public static final EvtCodeAndSubCode EXIT_REQUESTED = new EvtCodeAndSubCode(EvtCode.EXIT_REQUESTED, null);
    public static final EvtCodeAndSubCode DEADBOLT_ACTIVE = new EvtCodeAndSubCode(EvtCode.DEADBOLT_ACTIVE, null);
    public static final EvtCodeAndSubCode DEADBOLT_INACTIVE = new EvtCodeAndSubCode(EvtCode.DEADBOLT_INACTIVE, null);
    public static final EvtCodeAndSubCode DOOR_LOCAL_PRIVACY = new EvtCodeAndSubCode(EvtCode.DOOR_LOCAL_PRIVACY, null);
    public static final EvtCodeAndSubCode DOOR_LOCAL_NOT_PRIVACY = new EvtCodeAndSubCode(EvtCode.DOOR_LOCAL_NOT_PRIVACY, null);
    public static final EvtCodeAndSubCode IPB_PRESSED = new EvtCodeAndSubCode(EvtCode.IPB_PRESSED, null);

    public final EvtCode evtCode;
    public final EvtSubCode evtSubCode;

    private EvtCodeAndSubCode(EvtCode evtCode, EvtSubCode evtSubCode) {
        this.evtCode = evtCode;
        this.evtSubCode = evtSubCode;
    }

    public static EvtCodeAndSubCode forEvtCodeAndSubCode(EvtCode evtCode, EvtSubCode evtSubCode) {
        return new EvtCodeAndSubCode(evtCode, evtSubCode);
    }

    @Override
    public String toString() {
        return evtSubCode == null ? String.valueOf(evtCode) : evtCode + "/" + evtSubCode;
    }
}
