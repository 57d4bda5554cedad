// Stand-in for the Z9 platform's class: the parameters of a door-mode dev action: the door mode asked for.
package z9.om.dev.actions;

import z9.om.dev.types.DoorModeType;

public class DoorModeDevActionParams {
    public DoorModeType doorModeType;

    public DoorModeDevActionParams(DoorModeType doorModeType) {
        this.doorModeType = doorModeType;
    }
}
