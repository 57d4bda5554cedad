// Stand-in for the Z9 platform's class: what a command credential does.
package z9.om.cred;

public enum CommandCredTemplateType {
    TEST, DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED, DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED_TOGGLE,
    DOOR_MODE_BLOCKED_CARD_ONLY_TOGGLE, DOOR_MODE_STATIC_STATE_UNLOCKED_TOGGLE, RESYNC
}
