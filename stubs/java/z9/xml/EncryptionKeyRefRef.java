// Stand-in for the Z9 platform's class: a printable reference to an encryption key reference.
package z9.xml;

import z9.om.cred.encryptionkeys.EncryptionKeyRef;

public class EncryptionKeyRefRef extends ObjRef {
    public EncryptionKeyRefRef(EncryptionKeyRef o) {
        super("EncryptionKey", o.getEncryptionKeyUnid(), null);
    }
}
