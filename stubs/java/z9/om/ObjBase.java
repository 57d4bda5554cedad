// Stand-in for the Z9 platform's class: what the platform's named, stored objects have: a unid and a name.
package z9.om;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class ObjBase {
    @Id @GeneratedValue
    private Integer unid;
    private String name;

    public Integer getUnid() { return unid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[unid=" + unid + ", name=" + name + "]";
    }
}
