// Stand-in for the Z9 platform's class: a tamper aspect's state (the device's own, or e.g. its reader's); null: unknown.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.TamperState;

public class TamperStateDelta extends ValueDelta<TamperState> {
    public TamperStateDelta(TamperState value) {
        this(DevAspect.PRIMARY, value);
    }

    public TamperStateDelta(DevAspect devAspect, TamperState value) {
        super(devAspect, value, DevAspectState::getTamperState, DevAspectState::setTamperState);
    }
}
