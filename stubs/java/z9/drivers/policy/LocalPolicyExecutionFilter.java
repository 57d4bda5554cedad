// Stand-in for the Z9 platform's class: what a driver tells the policy engine about the policies its hardware runs itself.
package z9.drivers.policy;

import z9.daemon.Z9DaemonGlobals;
import z9.db.SessionHolder;
import z9.om.dev.DevOrEvtDevRef;
import z9.om.policy.Policy;

public interface LocalPolicyExecutionFilter {
    /** true if the policy could run on the hardware of {@code localDev} (or of the devices it names) */
    boolean couldExecuteLocally(Z9DaemonGlobals daemonGlobals, Policy policy, DevOrEvtDevRef localDev);

    /** true if the hardware runs the policy by itself, so the platform need not */
    boolean wouldExecuteExclusivelyLocally(Z9DaemonGlobals daemonGlobals, Policy policy, PolicyTriggeringSource triggeringSource,
            SessionHolder sessionHolder);
}
