// Stand-in for the Z9 platform's class: a policy from a template, owned by a device (an ASAP software update names its SoftwareUpdate).
package z9.om.policy;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import z9.om.ObjBase;
import z9.om.dev.Dev;
import z9.om.softwareupdate.SoftwareUpdate;

@Entity
public class Policy extends ObjBase {
    @ManyToOne
    private Dev ownerDev;
    @Enumerated(EnumType.STRING)
    private PolicyTemplateType templateType;
    @ManyToOne
    private SoftwareUpdate softwareUpdate;

    public Dev getOwnerDev() { return ownerDev; }
    public void setOwnerDev(Dev ownerDev) { this.ownerDev = ownerDev; }
    public PolicyTemplateType getTemplateType() { return templateType; }
    public void setTemplateType(PolicyTemplateType templateType) { this.templateType = templateType; }
    public SoftwareUpdate getSoftwareUpdate() { return softwareUpdate; }
    public void setSoftwareUpdate(SoftwareUpdate softwareUpdate) { this.softwareUpdate = softwareUpdate; }

    @Override
    public String toString() {
        return "Policy[unid=" + getUnid() + ", name=" + getName() + ", " + templateType + "]";
    }
}
