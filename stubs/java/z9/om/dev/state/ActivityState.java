// Stand-in for the Z9 platform's class: whether a device aspect is active.
package z9.om.dev.state;

public enum ActivityState {
    ACTIVE, INACTIVE
}
