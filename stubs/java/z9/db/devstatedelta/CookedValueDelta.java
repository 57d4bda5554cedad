// Stand-in for the Z9 platform's class: a measured value of an aspect (e.g. battery volts).
package z9.db.devstatedelta;

import java.util.Objects;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public class CookedValueDelta extends DevAspectStateDelta {
    public final Double cookedValue;

    public CookedValueDelta(DevAspect devAspect, Double cookedValue) {
        super(devAspect, null);
        this.cookedValue = cookedValue;
    }

    @Override
    public boolean applyTo(DevAspectState state) {
        boolean changed = !Objects.equals(state.getCookedValue(), cookedValue);
        state.setCookedValue(cookedValue);
        return changed;
    }

    @Override
    public String toString() {
        return "CookedValueDelta[" + devAspect + "=" + cookedValue + "]";
    }
}
