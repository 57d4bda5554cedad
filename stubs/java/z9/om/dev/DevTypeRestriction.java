// Stand-in for the Z9 platform's class: the device types a rule applies to.
package z9.om.dev;

import java.util.Set;

public class DevTypeRestriction {
    private final Set<DevType> devTypes;

    public DevTypeRestriction(DevType[] devTypes) {
        this.devTypes = Set.of(devTypes);
    }

    public Set<DevType> getDevTypes() { return devTypes; }
}
