// Stand-in for the Z9 platform's class: how a credential's fields are laid out in the data a reader sends.
package z9.om.cred.dataformat;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import z9.om.ObjBase;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class DataFormat extends ObjBase {
    public abstract DataFormatType getDataFormatType();
}
