package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import z9.obfuscation.Obfuscate;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.TamperState;
import z9.om.evt.EvtCode;

/**
 * Used to track when we can emit a gateway-generated opposing event.
 * in case gateway never sends it.  Units are ms.
 *
 */
@Obfuscate
public final class GatewayOpposingEvtTracker {

    /**
     * If an event remains in this tracker for longer than this, its opposing event is generated.
     */
    static final long GENERATE_AFTER = 20*1000;

    /**
     * Each field holds the time the event was last reported, or null when no opposing event is
     * pending.
     */
    private Long lastDoorForced = null;
    private Long lastDoorHeld = null;
    private Long lastTamper = null;
    private Long lastTamper_Secondary = null;
    private Long lastTamper_Reader = null;

    /**
     * POJO for an opposing event.  Entries are logically equivalent if and only if
     * evtCode and devAspect are both identical.
     */
    @Obfuscate
    public static final class OpposingEvt {
        public final EvtCode evtCode;

        /** Needed because these events are shared by multiple {@link DevAspect}. */
        @CheckForNull
        public final DevAspect devAspect;

        OpposingEvt(@NonNull EvtCode _evtCode, @CheckForNull DevAspect _devAspect) {
            evtCode = _evtCode;
            devAspect = _devAspect;
        }

        @Override
        public boolean equals(Object o) {
            // Both fields are compared by reference, matching the fields hashed in hashCode().
            return o instanceof OpposingEvt
                && ((OpposingEvt)o).evtCode == evtCode
                && ((OpposingEvt)o).devAspect == devAspect;
        }

        @Override
        public int hashCode() {
            return Objects.hash(evtCode, devAspect);
        }

        @Override
        public String toString() {
            return devAspect == null ? evtCode.toString() : evtCode + " " + devAspect;
        }
    }


    /** Call this every time an EvtCode is reported. */
    public void reported(@NonNull EvtCode evtCode, @CheckForNull DevAspect devAspect, long now) {
        // The aspect is checked before the code. With SECONDARY_TAMPER or CRED_READER, only TAMPER
        // is tracked, and any other code is ignored. A repeated report restarts the timer.
        if(devAspect == DevAspect.SECONDARY_TAMPER) {
            if(evtCode == EvtCode.TAMPER)
                lastTamper_Secondary = now;
        }
        else if(devAspect == DevAspect.CRED_READER) {
            if(evtCode == EvtCode.TAMPER)
                lastTamper_Reader = now;
        }
        else if(evtCode == EvtCode.DOOR_FORCED) {
            lastDoorForced = now;
        }
        else if(evtCode == EvtCode.DOOR_HELD) {
            lastDoorHeld = now;
        }
        else if(evtCode == EvtCode.TAMPER) {
            lastTamper = now;
        }
    }

    /**
     * Returns the opposing events that are due given the current states, and removes
     * their entries from the tracker.
     */
    @NonNull
    public List<OpposingEvt> due(@CheckForNull ActivityState doorOpen, @CheckForNull ActivityState doorUnlocked,
                                 @CheckForNull TamperState tamper, @CheckForNull TamperState tamper_Secondary,
                                 @CheckForNull TamperState tamper_Reader, long now) {
        // Events are returned in a fixed order: door forced, door held, tamper, secondary tamper,
        // reader tamper.
        List<OpposingEvt> due = new ArrayList<>();

        // A forced door clears once it is closed or unlocked, while a held door clears only once
        // it is closed. An elapsed entry stays pending until the state allows it.
        if((doorOpen == ActivityState.INACTIVE || doorUnlocked == ActivityState.ACTIVE) && elapsed(lastDoorForced, now)) {
            lastDoorForced = null;
            due.add(new OpposingEvt(EvtCode.DOOR_NOT_FORCED, null));
        }
        if(doorOpen == ActivityState.INACTIVE && elapsed(lastDoorHeld, now)) {
            lastDoorHeld = null;
            due.add(new OpposingEvt(EvtCode.DOOR_NOT_HELD, null));
        }

        if(tamper == TamperState.NORMAL && elapsed(lastTamper, now)) {
            lastTamper = null;
            due.add(new OpposingEvt(EvtCode.TAMPER_NORMAL, null));
        }
        if(tamper_Secondary == TamperState.NORMAL && elapsed(lastTamper_Secondary, now)) {
            lastTamper_Secondary = null;
            due.add(new OpposingEvt(EvtCode.TAMPER_NORMAL, DevAspect.SECONDARY_TAMPER));
        }
        if(tamper_Reader == TamperState.NORMAL && elapsed(lastTamper_Reader, now)) {
            lastTamper_Reader = null;
            due.add(new OpposingEvt(EvtCode.TAMPER_NORMAL, DevAspect.CRED_READER));
        }

        return due;
    }

    private static boolean elapsed(@CheckForNull Long reported, long now) {
        // The comparison is strict. Reported at 1000, the event is not due at 21000 but is due at
        // 21001.
        return reported != null && now > (reported + GENERATE_AFTER);
    }

}
