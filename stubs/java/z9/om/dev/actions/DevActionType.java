// Stand-in for the Z9 platform's class: the actions an operator can send to a device.
package z9.om.dev.actions;

public enum DevActionType {
    DOOR_MODE_CHANGE, DOOR_MOMENTARY_UNLOCK, DOOR_RESYNC, CONTROLLER_RESYNC, SOFTWARE_UPDATE
}
