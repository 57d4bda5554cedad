// Stand-in for the Z9 platform's class: what a device's communication is busy with.
package z9.om.dev.state;

public enum CommActivityState {
    DOWNLOAD, IDLE
}
