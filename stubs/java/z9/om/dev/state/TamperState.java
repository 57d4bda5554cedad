// Stand-in for the Z9 platform's class: a tamper aspect's state.
package z9.om.dev.state;

public enum TamperState {
    NORMAL, TAMPER
}
