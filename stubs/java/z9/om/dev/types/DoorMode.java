// Stand-in for the Z9 platform's class: a door mode as a policy asserts it (empty: none).
package z9.om.dev.types;

public class DoorMode {
    private final DoorModeType doorModeType;

    public DoorMode(DoorModeType doorModeType) {
        this.doorModeType = doorModeType;
    }

    public DoorModeType getDoorModeType() { return doorModeType; }

    public boolean isEmpty() {
        return doorModeType == null;
    }

    @Override
    public String toString() {
        return "DoorMode[" + doorModeType + "]";
    }
}
