// Stand-in for the Z9 platform's class: what a policy asserts on the states (door mode, masking, bypass, arming, threat level) of the devices of its expression, or resets.
package z9.om.policy;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.ObjBase;
import z9.om.dev.state.ArmingState;
import z9.om.dev.state.BypassState;
import z9.om.dev.state.MaskingState;
import z9.om.dev.types.DoorMode;
import z9.om.dev.types.DoorModeType;
import z9.om.policy.expression.DevExpression;

@Entity
public class DevAspectStatePolicyAssertion extends ObjBase {
    @Embedded
    private DevExpression devExpression;
    @Enumerated(EnumType.STRING)
    private DoorModeType doorModeType;
    /** the door mode is the one the schedule's current level gives */
    private Boolean doorModeFromSchedLevel;
    private boolean doorModeReset;
    @Enumerated(EnumType.STRING)
    private MaskingState maskingState;
    private boolean maskingStateReset;
    @Enumerated(EnumType.STRING)
    private BypassState bypassState;
    private boolean bypassStateReset;
    @Enumerated(EnumType.STRING)
    private ArmingState armingState;
    private boolean armingStateReset;
    private Integer threatLvl;
    private boolean threatLvlReset;

    public DevExpression getDevExpression() { return devExpression; }
    public DoorMode getDoorMode() { return doorModeType == null ? null : new DoorMode(doorModeType); }
    public Boolean getDoorModeFromSchedLevel() { return doorModeFromSchedLevel; }
    public boolean isDoorModeReset() { return doorModeReset; }
    public MaskingState getMaskingState() { return maskingState; }
    public boolean isMaskingStateReset() { return maskingStateReset; }
    public BypassState getBypassState() { return bypassState; }
    public boolean isBypassStateReset() { return bypassStateReset; }
    public ArmingState getArmingState() { return armingState; }
    public boolean isArmingStateReset() { return armingStateReset; }
    public Integer getThreatLvl() { return threatLvl; }
    public boolean isThreatLvlReset() { return threatLvlReset; }
}
