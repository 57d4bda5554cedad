// Stand-in for the Z9 platform's class: whether an aspect is armed (as a policy asserts it).
package z9.om.dev.state;

public enum ArmingState {
}
