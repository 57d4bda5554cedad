// Stand-in for the Z9 platform's class: the devices a policy assertion acts on.
package z9.om.policy.expression;

import javax.persistence.CascadeType;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import z9.om.dev.GeneralDevRestriction;

@Embeddable
public class DevExpression {
    @Enumerated(EnumType.STRING)
    private DevExpressionType type;
    @ManyToOne(cascade = CascadeType.ALL)
    private GeneralDevRestriction generalDevRestriction;

    public DevExpressionType getType() { return type; }
    public GeneralDevRestriction getGeneralDevRestriction() { return generalDevRestriction; }
}
