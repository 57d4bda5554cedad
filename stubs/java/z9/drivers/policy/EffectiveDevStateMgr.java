// Stand-in for the Z9 platform's class: the effective state of each door from the policy assertions in force on it (here: door modes, the latest active assertion wins).
package z9.drivers.policy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Hibernate;

import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.db.commondata.CommonDoorModes;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorMode;
import z9.om.dev.types.DoorModeType;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;

public class EffectiveDevStateMgr {
    /** door unid -> policy unid -> the door mode it asserts, in the order asserted */
    private final Map<Integer, LinkedHashMap<Integer, DoorMode>> doorModes = new ConcurrentHashMap<>();

    /**
     * follows a policy's execution ({@code state} true) or end: each door its assertions name has the asserted door
     * mode (the schedule level's when the assertion says so) while the policy is in force
     */
    public void executePolicy(Policy policy, PolicyActionContext context, boolean state, SessionHolder sessionHolder) {
        for (DevAspectStatePolicyAssertion assertion : policy.getAssertions()) {
            DoorMode doorMode = Boolean.TRUE.equals(assertion.getDoorModeFromSchedLevel()) && context.getSchedLevel() != null
                    ? CommonDoorModes.forDoorModeType(context.getSchedLevel().getDoorModeType()) : assertion.getDoorMode();
            if (doorMode == null) {
                continue;
            }
            for (Dev dev : DbFacade.getDevOrMembers(ExpressionEvaluator.getDevs(context, assertion.getDevExpression(), sessionHolder), DevType.DOOR)) {
                assertDoorMode((Door) Hibernate.unproxy(dev), policy, doorMode, state);
            }
        }
    }

    /** records that the policy asserts {@code doorMode} on the door ({@code active}), or no longer does */
    public void assertDoorMode(Door door, Policy policy, DoorMode doorMode, boolean active) {
        LinkedHashMap<Integer, DoorMode> byPolicy = doorModes.computeIfAbsent(door.getUnid(), k -> new LinkedHashMap<>());
        synchronized (byPolicy) {
            byPolicy.remove(policy.getUnid());
            if (active) {
                byPolicy.put(policy.getUnid(), doorMode);
            }
        }
    }

    /** the door mode of the latest assertion in force on the door; card only, a door's own mode, when none is */
    public DoorMode effectiveDoorMode(Door door) {
        DoorMode result = CommonDoorModes.forDoorModeType(DoorModeType.CARD_ONLY);
        LinkedHashMap<Integer, DoorMode> byPolicy = doorModes.get(door.getUnid());
        if (byPolicy == null) {
            return result;
        }
        synchronized (byPolicy) {
            for (DoorMode doorMode : byPolicy.values()) {
                result = doorMode;
            }
            return result;
        }
    }
}
