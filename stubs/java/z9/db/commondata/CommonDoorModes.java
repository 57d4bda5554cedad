// Stand-in for the Z9 platform's class: the common door modes, one for each door mode type.
package z9.db.commondata;

import java.util.EnumMap;
import java.util.Map;

import z9.om.dev.types.DoorMode;
import z9.om.dev.types.DoorModeType;

public class CommonDoorModes {
    private static final Map<DoorModeType, DoorMode> DOOR_MODES = new EnumMap<>(DoorModeType.class);

    static {
        for (DoorModeType doorModeType : DoorModeType.values()) {
            DOOR_MODES.put(doorModeType, new DoorMode(doorModeType));
        }
    }

    public static DoorMode forDoorModeType(DoorModeType doorModeType) {
        return DOOR_MODES.get(doorModeType);
    }

    /** the door mode's type; null for no (or an empty) door mode */
    public static DoorModeType doorModeToDoorModeType(DoorMode doorMode) {
        return doorMode == null ? null : doorMode.getDoorModeType();
    }
}
