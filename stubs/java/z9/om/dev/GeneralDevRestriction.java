// Stand-in for the Z9 platform's class: the devices a policy or expression names (here: specific devices).
package z9.om.dev;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.ManyToMany;

import z9.om.ObjBase;

@Entity
public class GeneralDevRestriction extends ObjBase {
    @ManyToMany
    private Set<Dev> devs = new HashSet<>();

    public Set<Dev> getDevs() { return devs; }
}
