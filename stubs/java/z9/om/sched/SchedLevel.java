// Stand-in for the Z9 platform's class: what one level of a multi-level schedule means (a door mode).
package z9.om.sched;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.dev.types.DoorModeType;

@Embeddable
public class SchedLevel {
    @Enumerated(EnumType.STRING)
    private DoorModeType doorModeType;

    public SchedLevel() {
    }

    public DoorModeType getDoorModeType() { return doorModeType; }
}
