// Stand-in for the Z9 platform's class: how a device expression gives its devices.
package z9.om.policy.expression;

public enum DevExpressionType {
    /** the devices its restriction names */
    SPECIFIC,
    /** the devices of the context the policy runs in */
    CONTEXT
}
