// Stand-in for the Z9 platform's class: puts doors in a mode while a schedule is active (multi-level: by level).
package z9.om.policy.templated;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import z9.om.dev.types.DoorModeType;
import z9.om.policy.PolicyTemplateType;
import z9.om.sched.Sched;

@Entity
public class ScheduledDoorModePolicy extends TemplatedPolicy {
    @ManyToOne
    private Sched sched;
    @Enumerated(EnumType.STRING)
    private DoorModeType doorModeType;

    @Override
    public PolicyTemplateType getType() {
        return PolicyTemplateType.SCHEDULED_DOOR_MODE;
    }

    public Sched getSched() { return sched; }
    public DoorModeType getDoorModeType() { return doorModeType; }
}
