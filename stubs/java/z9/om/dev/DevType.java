// Stand-in for the Z9 platform's class: the kinds of device.
package z9.om.dev;

public enum DevType {
    DOOR, IO_CONTROLLER, NODE
}
