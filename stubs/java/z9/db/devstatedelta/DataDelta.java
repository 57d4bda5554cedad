// Stand-in for the Z9 platform's class: a text value of an aspect (MAC address, version, serial number, last comm).
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public class DataDelta extends ValueDelta<String> {
    public DataDelta(DevAspect devAspect, String data) {
        super(devAspect, data, DevAspectState::getData, DevAspectState::setData);
    }
}
