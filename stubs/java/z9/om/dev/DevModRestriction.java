// Stand-in for the Z9 platform's class: the device models a rule applies to.
package z9.om.dev;

import java.util.Set;

public class DevModRestriction {
    private final Set<DevMod> devMods;

    public DevModRestriction(Set<DevMod> devMods) {
        this.devMods = devMods;
    }

    public Set<DevMod> getDevMods() { return devMods; }
}
