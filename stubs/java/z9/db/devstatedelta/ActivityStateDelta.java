// Stand-in for the Z9 platform's class: whether an aspect (door open, unlocked, forced, deadbolt) is active; null: unknown.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.ActivityState;

public class ActivityStateDelta extends ValueDelta<ActivityState> {
    public ActivityStateDelta(DevAspect devAspect, ActivityState value) {
        super(devAspect, value, DevAspectState::getActivityState, DevAspectState::setActivityState);
    }
}
