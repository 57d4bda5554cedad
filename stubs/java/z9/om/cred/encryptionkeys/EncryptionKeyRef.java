// Stand-in for the Z9 platform's class: a reference to a stored EncryptionKey (loaded with DbFacade.loadEncryptionKey).
package z9.om.cred.encryptionkeys;

import javax.persistence.Embeddable;

@Embeddable
public class EncryptionKeyRef {
    private Integer encryptionKeyUnid;

    public Integer getEncryptionKeyUnid() { return encryptionKeyUnid; }
}
