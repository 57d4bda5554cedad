// Stand-in for the Z9 platform's class: what set a policy off (only its type is named here).
package z9.drivers.policy;

public interface PolicyTriggeringSource {
}
