// Stand-in for the Z9 platform's class: an account's holiday calendar.
package z9.om.sched;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;

@Entity
public class HolCal extends ObjBase implements AccountLinked {
    @ManyToOne
    private Account account;
    @OneToMany(mappedBy = "holCal", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<Hol> hols = new ArrayList<>();

    @Override public Account getAccount() { return account; }
    public List<Hol> getHols() { return hols; }
}
