// Stand-in for the Z9 platform's class: a printable reference to a SoftwareUpdate.
package z9.xml;

import z9.om.softwareupdate.SoftwareUpdate;

public class SoftwareUpdateRef extends ObjRef {
    public SoftwareUpdateRef(SoftwareUpdate o) {
        super("SoftwareUpdate", o.getUnid(), o.getName());
    }
}
