// Stand-in for the Z9 platform's class: how a credential's door access is modified (extended door time, privacy exemption).
package z9.om.cred.priv;

import javax.persistence.Embeddable;

@Embeddable
public class DoorAccessModifiers {
    private Boolean extDoorTime;
    private Boolean privacyExempt;

    public DoorAccessModifiers() {
    }

    public Boolean getExtDoorTime() { return extDoorTime; }
    public Boolean getPrivacyExempt() { return privacyExempt; }
}
