// Stand-in for the Z9 platform's class: a device's battery state; null: unknown.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.BatteryState;

public class BatteryStateDelta extends ValueDelta<BatteryState> {
    public BatteryStateDelta(BatteryState value) {
        super(DevAspect.PRIMARY, value, DevAspectState::getBatteryState, DevAspectState::setBatteryState);
    }
}
