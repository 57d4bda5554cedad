// Stand-in for the Z9 platform's class: a policy's assertion of a state (e.g. a door mode) on the devices of its expression.
package z9.om.policy;

import javax.persistence.Embedded;
import javax.persistence.Entity;

import z9.om.ObjBase;
import z9.om.policy.expression.DevExpression;

@Entity
public class DevAspectStatePolicyAssertion extends ObjBase {
    @Embedded
    private DevExpression devExpression;

    public DevExpression getDevExpression() { return devExpression; }
    public void setDevExpression(DevExpression devExpression) { this.devExpression = devExpression; }
}
