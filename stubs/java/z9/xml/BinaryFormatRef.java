// Stand-in for the Z9 platform's class: a printable reference to a BinaryFormat.
package z9.xml;

import z9.om.cred.dataformat.binary.BinaryFormat;

public class BinaryFormatRef extends ObjRef {
    public BinaryFormatRef(BinaryFormat o) {
        super("BinaryFormat", o.getUnid(), o.getName());
    }
}
