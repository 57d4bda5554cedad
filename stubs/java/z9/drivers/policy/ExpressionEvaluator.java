// Stand-in for the Z9 platform's class: finds the devices a policy assertion's expression names.
package z9.drivers.policy;

import java.util.ArrayList;
import java.util.Collection;

import org.hibernate.criterion.Restrictions;

import z9.db.SessionHolder;
import z9.om.dev.Dev;
import z9.om.dev.GeneralDevRestriction;
import z9.om.policy.expression.DevExpression;
import z9.om.policy.expression.DevExpressionType;

public class ExpressionEvaluator {
    /** the devices the restriction lists */
    public static Collection<Dev> getDevs(GeneralDevRestriction restriction, SessionHolder sessionHolder) {
        return new ArrayList<>(restriction.getDevs());
    }

    /** the devices a SPECIFIC expression lists, else those the context's policy is assigned to */
    @SuppressWarnings("unchecked")
    public static Collection<Dev> getDevs(PolicyActionContext context, DevExpression devExpression, SessionHolder sessionHolder) {
        if (devExpression != null && devExpression.getType() == DevExpressionType.SPECIFIC) {
            return getDevs(devExpression.getGeneralDevRestriction(), sessionHolder);
        }
        return sessionHolder.getOrOpenSession().createCriteria(Dev.class).createAlias("policies", "p")
                .add(Restrictions.eq("p.unid", context.getPolicy().getUnid())).list();
    }
}
