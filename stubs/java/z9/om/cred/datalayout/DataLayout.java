// Stand-in for the Z9 platform's class: a credential data layout of an account; enabled ones apply in order of priority.
package z9.om.cred.datalayout;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class DataLayout extends ObjBase implements AccountLinked {
    @ManyToOne
    private Account account;
    private boolean enabled = true;
    /** lower first */
    private Integer priority;

    @Override public Account getAccount() { return account; }
    public boolean getEnabled() { return enabled; }
    public Integer getPriority() { return priority; }

    public abstract DataLayoutType getLayoutType();
}
