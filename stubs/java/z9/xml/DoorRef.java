// Stand-in for the Z9 platform's class: a printable reference to a door.
package z9.xml;

import z9.om.dev.types.Door;

public class DoorRef extends DevRef {
    /** a reference to no stored door */
    public DoorRef() {
        super("Door");
    }

    public DoorRef(Door door) {
        super(door);
    }
}
