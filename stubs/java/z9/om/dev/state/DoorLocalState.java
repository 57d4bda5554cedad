// Stand-in for the Z9 platform's class: a state set at the door itself (privacy).
package z9.om.dev.state;

public enum DoorLocalState {
    PRIVACY
}
