// Stand-in for the Z9 platform's class: whether an alarm aspect is masked.
package z9.om.dev.state;

public enum MaskingState {
    MASKED
}
