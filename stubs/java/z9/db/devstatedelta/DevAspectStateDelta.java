// Stand-in for the Z9 platform's class: a change to one aspect's state of a device, with the event to store if it changes.
package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public abstract class DevAspectStateDelta {
    public final DevAspect devAspect;
    /** the event stored when the state changes, or null */
    public final EvtBuilder evtBuilder;

    protected DevAspectStateDelta(DevAspect devAspect, EvtBuilder evtBuilder) {
        this.devAspect = devAspect;
        this.evtBuilder = evtBuilder;
    }

    /** applies the change; true if the state was different before */
    public abstract boolean applyTo(DevAspectState state);
}
