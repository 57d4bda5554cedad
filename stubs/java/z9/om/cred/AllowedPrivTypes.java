// Stand-in for the Z9 platform's class: which kinds of privilege a credential may be used for.
package z9.om.cred;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class AllowedPrivTypes {
    @Column(name = "allowDoorPrivs")
    private Boolean door;

    public Boolean getDoor() { return door; }
}
