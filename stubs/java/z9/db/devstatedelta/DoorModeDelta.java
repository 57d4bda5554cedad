// Stand-in for the Z9 platform's class: the mode a door reports being in; null: unknown.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.types.DoorModeType;

public class DoorModeDelta extends ValueDelta<DoorModeType> {
    public DoorModeDelta(DoorModeType value) {
        super(DevAspect.PRIMARY, value, DevAspectState::getDoorModeType, DevAspectState::setDoorModeType);
    }
}
