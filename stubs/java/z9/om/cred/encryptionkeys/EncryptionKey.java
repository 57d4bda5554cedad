// Stand-in for the Z9 platform's class: a stored key (e.g. a site's 32-byte AES key shared with its locks).
package z9.om.cred.encryptionkeys;

import javax.persistence.Column;
import javax.persistence.Entity;

import z9.om.ObjBase;

@Entity
public class EncryptionKey extends ObjBase {
    @Column(length = 64)
    private byte[] bytes;

    public byte[] getBytes() { return bytes; }
}
