// Stand-in for the Z9 platform's class: a measured value of an aspect (e.g. battery volts).
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public class CookedValueDelta extends ValueDelta<Double> {
    public CookedValueDelta(DevAspect devAspect, Double cookedValue) {
        super(devAspect, cookedValue, DevAspectState::getCookedValue, DevAspectState::setCookedValue);
    }
}
