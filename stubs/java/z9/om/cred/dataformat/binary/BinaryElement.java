// Stand-in for the Z9 platform's class: one element of a binary format.
package z9.om.cred.dataformat.binary;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class BinaryElement {
    @Id @GeneratedValue
    private Integer unid;

    public abstract BinaryElementType getType();
}
