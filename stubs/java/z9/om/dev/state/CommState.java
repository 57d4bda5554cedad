// Stand-in for the Z9 platform's class: whether a device communicates.
package z9.om.dev.state;

public enum CommState {
    ONLINE, OFFLINE
}
