// Stand-in for the Z9 platform's class: a printable reference to a DataLayout.
package z9.xml;

import z9.om.cred.datalayout.DataLayout;

public class DataLayoutRef extends ObjRef {
    public DataLayoutRef(DataLayout o) {
        super("DataLayout", o.getUnid(), o.getName());
    }
}
