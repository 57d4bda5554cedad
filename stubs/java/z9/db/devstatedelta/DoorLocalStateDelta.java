// Stand-in for the Z9 platform's class: a state set at the door itself (privacy); null: none.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.DoorLocalState;

public class DoorLocalStateDelta extends ValueDelta<DoorLocalState> {
    public DoorLocalStateDelta(DevAspect devAspect, DoorLocalState value) {
        super(devAspect, value, DevAspectState::getDoorLocalState, DevAspectState::setDoorLocalState);
    }
}
