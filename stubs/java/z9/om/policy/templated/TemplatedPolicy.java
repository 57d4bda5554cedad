// Stand-in for the Z9 platform's class: a policy given by a template and its parameters, assigned to doors.
package z9.om.policy.templated;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import z9.om.ObjBase;
import z9.om.policy.PolicyTemplateType;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class TemplatedPolicy extends ObjBase {
    public abstract PolicyTemplateType getType();
}
