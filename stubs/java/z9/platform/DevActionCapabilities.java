// Stand-in for the Z9 platform's class: the device actions a platform supports.
package z9.platform;

import java.util.Set;

import z9.om.dev.actions.DevActionType;

public class DevActionCapabilities {
    private final Set<DevActionType> devActionTypes;

    public DevActionCapabilities(DevActionType[] devActionTypes) {
        this.devActionTypes = Set.of(devActionTypes);
    }
}
