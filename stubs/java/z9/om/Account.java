// Stand-in for the Z9 platform's class: an account (tenant) that owns devices, credentials and schedules.
package z9.om;

import javax.persistence.Entity;

@Entity
public class Account extends ObjBase {
    private String timeZone;

    public String getTimeZone() { return timeZone; }
}
