// Stand-in for the Z9 platform's class: a credential's access to a door, on a schedule (none: at all times).
package z9.om.cred.priv;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import z9.om.cred.Cred;
import z9.om.dev.types.Door;
import z9.om.sched.Sched;

@Entity
public class DoorAccessPriv {
    @Id @GeneratedValue
    private Integer unid;
    @ManyToOne(optional = false)
    private Cred cred;
    @ManyToOne(optional = false)
    private Door door;
    @ManyToOne
    private Sched sched;

    protected DoorAccessPriv() {
    }

    public Door getDoor() { return door; }
    public Sched getSched() { return sched; }
}
