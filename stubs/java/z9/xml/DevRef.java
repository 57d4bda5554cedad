// Stand-in for the Z9 platform's class: a printable reference to a device.
package z9.xml;

import z9.om.dev.Dev;

public class DevRef extends ObjRef {
    /** a reference to no stored device of the type */
    protected DevRef(String type) {
        super(type, null, null);
    }

    public DevRef(Dev dev) {
        super(dev.getClass().getSimpleName(), dev.getUnid(), dev.getName());
    }
}
