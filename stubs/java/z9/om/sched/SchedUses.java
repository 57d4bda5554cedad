// Stand-in for the Z9 platform's class: what a schedule may be used for (here: access).
package z9.om.sched;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class SchedUses {
    @Column(name = "usesAccess")
    private Boolean access;

    /** null-safe: false unless uses says access */
    public static boolean getAccess(SchedUses uses) {
        return uses != null && Boolean.TRUE.equals(uses.access);
    }

    public void setAccess(boolean access) {
        this.access = access;
    }

    @Override
    public String toString() {
        return "SchedUses[access=" + access + "]";
    }
}
