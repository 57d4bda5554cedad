// Stand-in for the Z9 platform's class: a device's comm state (ONLINE/OFFLINE), with its event.
package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public class CommStateDelta extends DevAspectStateDelta {
    public final CommState commState;

    public CommStateDelta(CommState commState) {
        this(commState, null);
    }

    public CommStateDelta(CommState commState, EvtBuilder evtBuilder) {
        super(DevAspect.PRIMARY, evtBuilder);
        this.commState = commState;
    }

    @Override
    public boolean applyTo(DevAspectState state) {
        boolean changed = state.getCommState() != commState;
        state.setCommState(commState);
        return changed;
    }

    @Override
    public String toString() {
        return "CommStateDelta[" + commState + "]";
    }
}
