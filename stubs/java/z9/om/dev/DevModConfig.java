// Stand-in for the Z9 platform's class: a device's model-specific configuration; each model's driver maps a subclass.
package z9.om.dev;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class DevModConfig {
    @Id @GeneratedValue
    private Integer unid;

    public Integer getUnid() { return unid; }

    public abstract DevModConfigType getType();
}
