// Stand-in for the Z9 platform's class: why a class keeps its names.
package z9.obfuscation;

public enum NoObfuscateReason {
    REFLECTION,
    EXTERNAL
}
