// Stand-in for the Z9 platform's class: what a policy asserts on its devices' states (door mode, masking, bypass, arming, threat level), or resets.
package z9.om.policy;

import z9.om.dev.state.ArmingState;
import z9.om.dev.state.BypassState;
import z9.om.dev.state.MaskingState;
import z9.om.dev.types.DoorMode;
import z9.om.policy.expression.DevExpression;

public class DevAspectStatePolicyAssertion {
    private DevExpression devExpression;
    private DoorMode doorMode;
    /** the door mode is the one the schedule's current level gives */
    private Boolean doorModeFromSchedLevel;
    private boolean doorModeReset;
    private MaskingState maskingState;
    private boolean maskingStateReset;
    private BypassState bypassState;
    private boolean bypassStateReset;
    private ArmingState armingState;
    private boolean armingStateReset;
    private Integer threatLvl;
    private boolean threatLvlReset;

    public DevExpression getDevExpression() { return devExpression; }
    public void setDevExpression(DevExpression devExpression) { this.devExpression = devExpression; }
    public DoorMode getDoorMode() { return doorMode; }
    public void setDoorMode(DoorMode doorMode) { this.doorMode = doorMode; }
    public Boolean getDoorModeFromSchedLevel() { return doorModeFromSchedLevel; }
    public void setDoorModeFromSchedLevel(Boolean doorModeFromSchedLevel) { this.doorModeFromSchedLevel = doorModeFromSchedLevel; }
    public boolean isDoorModeReset() { return doorModeReset; }
    public void setDoorModeReset(boolean doorModeReset) { this.doorModeReset = doorModeReset; }
    public MaskingState getMaskingState() { return maskingState; }
    public boolean isMaskingStateReset() { return maskingStateReset; }
    public BypassState getBypassState() { return bypassState; }
    public boolean isBypassStateReset() { return bypassStateReset; }
    public ArmingState getArmingState() { return armingState; }
    public boolean isArmingStateReset() { return armingStateReset; }
    public Integer getThreatLvl() { return threatLvl; }
    public boolean isThreatLvlReset() { return threatLvlReset; }
}
