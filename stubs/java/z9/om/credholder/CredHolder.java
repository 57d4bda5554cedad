// Stand-in for the Z9 platform's class: a person (or thing) holding credentials.
package z9.om.credholder;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;

@Entity
public class CredHolder extends ObjBase implements AccountLinked {
    @ManyToOne
    private Account account;

    @Override public Account getAccount() { return account; }
}
