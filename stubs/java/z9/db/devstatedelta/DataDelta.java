// Stand-in for the Z9 platform's class: a text value of an aspect (MAC address, version, serial number, last comm).
package z9.db.devstatedelta;

import java.util.Objects;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public class DataDelta extends DevAspectStateDelta {
    public final String data;

    public DataDelta(DevAspect devAspect, String data) {
        super(devAspect, null);
        this.data = data;
    }

    @Override
    public boolean applyTo(DevAspectState state) {
        boolean changed = !Objects.equals(state.getData(), data);
        state.setData(data);
        return changed;
    }

    @Override
    public String toString() {
        return "DataDelta[" + devAspect + "=" + data + "]";
    }
}
