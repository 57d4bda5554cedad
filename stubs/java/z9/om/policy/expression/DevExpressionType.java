// Stand-in for the Z9 platform's class: how a policy assertion names its devices (SPECIFIC: by a restriction listing them).
package z9.om.policy.expression;

public enum DevExpressionType {
    SPECIFIC
}
