// Stand-in for the Z9 platform's class: the devices a policy assertion acts on.
package z9.om.policy.expression;

public class DevExpression {
    private final DevExpressionType type;
    private final GeneralDevRestriction generalDevRestriction;

    public DevExpression(DevExpressionType type, GeneralDevRestriction generalDevRestriction) {
        this.type = type;
        this.generalDevRestriction = generalDevRestriction;
    }

    public DevExpressionType getType() { return type; }
    public GeneralDevRestriction getGeneralDevRestriction() { return generalDevRestriction; }
}
