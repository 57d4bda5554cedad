// Stand-in for the Z9 platform's class: a printable reference to a device.
package z9.xml;

import z9.om.dev.Dev;

public class DevRef extends ObjRef {
    public DevRef(Dev dev) {
        super(dev.getClass().getSimpleName(), dev.getUnid(), dev.getName());
    }
}
