// Stand-in for the Z9 platform's class: a restriction to specific devices, by unid.
package z9.om.policy.expression;

import java.util.Set;
import java.util.TreeSet;

public class GeneralDevRestriction {
    public final Set<Integer> devUnids = new TreeSet<>();

    @Override
    public String toString() {
        return "GeneralDevRestriction" + devUnids;
    }
}
