// Stand-in for the Z9 platform's class: a door, with its configuration, model configuration and templated policies.
package z9.om.dev.types;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import z9.om.dev.Dev;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevType;
import z9.om.policy.templated.TemplatedPolicy;

@Entity
public class Door extends Dev {
    @OneToOne(cascade = CascadeType.ALL)
    private DoorConfig doorConfig = new DoorConfig();
    @ManyToOne
    private DevModConfig devModConfig;
    private Boolean ignoreDaylightSavings;
    @ManyToMany
    private Set<TemplatedPolicy> templatedPolicies = new HashSet<>();

    public Door() {
        super(DevType.DOOR);
    }

    public DoorConfig getDoorConfig() { return doorConfig; }
    public DevModConfig getDevModConfig() { return devModConfig; }
    public Boolean getIgnoreDaylightSavings() { return ignoreDaylightSavings; }
    public Set<TemplatedPolicy> getTemplatedPolicies() { return templatedPolicies; }
}
