// Stand-in for the Z9 platform's class: a site, with its time zone and the reference to its encryption (site) key.
package z9.om;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.om.cred.encryptionkeys.EncryptionKeyRef;

@Entity
public class Site extends ObjBase implements AccountLinked {
    private String timeZone;
    @ManyToOne
    private Account account;
    @Embedded
    private EncryptionKeyRef encryptionKeyRef;

    public String getTimeZone() { return timeZone; }
    @Override public Account getAccount() { return account; }
    public EncryptionKeyRef getEncryptionKeyRef() { return encryptionKeyRef; }
}
