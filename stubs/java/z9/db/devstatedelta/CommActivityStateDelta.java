// Stand-in for the Z9 platform's class: what a device's communication is busy with (e.g. a database download).
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.CommActivityState;

public class CommActivityStateDelta extends ValueDelta<CommActivityState> {
    public CommActivityStateDelta(CommActivityState value) {
        super(DevAspect.PRIMARY, value, DevAspectState::getCommActivityState, DevAspectState::setCommActivityState);
    }
}
