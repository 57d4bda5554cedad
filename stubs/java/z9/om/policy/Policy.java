// Stand-in for the Z9 platform's class: a policy from a template, owned by a device (an ASAP software update names its SoftwareUpdate), with its assertions and the devices it runs on.
package z9.om.policy;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import z9.om.ObjBase;
import z9.om.dev.Dev;
import z9.om.dev.GeneralDevRestriction;
import z9.om.softwareupdate.SoftwareUpdate;

@Entity
public class Policy extends ObjBase {
    @ManyToOne
    private Dev ownerDev;
    @Enumerated(EnumType.STRING)
    private PolicyTemplateType templateType;
    @ManyToOne
    private SoftwareUpdate softwareUpdate;
    /** the devices whose hardware may run it (null: any) */
    @ManyToOne(cascade = CascadeType.ALL)
    private GeneralDevRestriction executeOnDevRestriction;
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "policy")
    @OrderColumn
    private List<DevAspectStatePolicyAssertion> assertions = new ArrayList<>();

    public Dev getOwnerDev() { return ownerDev; }
    public void setOwnerDev(Dev ownerDev) { this.ownerDev = ownerDev; }
    public PolicyTemplateType getTemplateType() { return templateType; }
    public void setTemplateType(PolicyTemplateType templateType) { this.templateType = templateType; }
    public SoftwareUpdate getSoftwareUpdate() { return softwareUpdate; }
    public void setSoftwareUpdate(SoftwareUpdate softwareUpdate) { this.softwareUpdate = softwareUpdate; }
    public GeneralDevRestriction getExecuteOnDevRestriction() { return executeOnDevRestriction; }
    public List<DevAspectStatePolicyAssertion> getAssertions() { return assertions; }

    @Override
    public String toString() {
        return "Policy[unid=" + getUnid() + ", name=" + getName() + ", " + templateType + "]";
    }
}
