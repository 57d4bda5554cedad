// Stand-in for the Z9 platform's class: the circumstances of one execution of a policy: the policy and the current level of its schedule.
package z9.drivers.policy;

import z9.om.policy.Policy;
import z9.om.sched.SchedLevel;

public class PolicyActionContext {
    private final Policy policy;
    private final SchedLevel schedLevel;

    public PolicyActionContext(Policy policy, SchedLevel schedLevel) {
        this.policy = policy;
        this.schedLevel = schedLevel;
    }

    public Policy getPolicy() { return policy; }
    public SchedLevel getSchedLevel() { return schedLevel; }
}
