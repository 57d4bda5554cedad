// Stand-in for the Z9 platform's class: a device (door, controller, node), with its place in the physical tree.
package z9.om.dev;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;
import z9.om.Site;
import z9.om.policy.Policy;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class Dev extends ObjBase implements AccountLinked, DevOrEvtDevRef {
    @Enumerated(EnumType.STRING)
    private DevType devType;
    @Enumerated(EnumType.STRING)
    private DevMod devMod;
    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;
    private String externalId;
    private Boolean enabled = true;
    private String timeZone;
    @ManyToOne
    private Site site;
    @ManyToOne
    private Account account;
    @ManyToOne
    private Dev physicalParent;
    @OneToMany(mappedBy = "physicalParent")
    private Set<Dev> physicalChildren = new HashSet<>();
    /** the device this one belongs to logically (e.g. the door of a reader) */
    @ManyToOne
    private Dev logicalParent;
    @OneToMany(mappedBy = "logicalParent")
    private Set<Dev> logicalChildren = new HashSet<>();
    /** the policies that act on this device */
    @ManyToMany
    private Set<Policy> policies = new HashSet<>();

    protected Dev() {
    }

    protected Dev(DevType devType) {
        this.devType = devType;
    }

    public DevType getDevType() { return devType; }
    public DevMod getDevMod() { return devMod; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public String getExternalId() { return externalId; }
    public Boolean getEnabled() { return enabled; }
    public String getTimeZone() { return timeZone; }
    public Site getSite() { return site; }
    @Override public Account getAccount() { return account; }
    public Dev getPhysicalParent() { return physicalParent; }
    public Set<Dev> getPhysicalChildren() { return physicalChildren; }
    public Set<Policy> getPolicies() { return policies; }
    public Set<Dev> getLogicalChildren() { return logicalChildren; }

    /** moves this device under {@code parent} (both sides of the relation) */
    public void setPhysicalParent(Dev parent) {
        if (physicalParent != null) {
            physicalParent.physicalChildren.remove(this);
        }
        physicalParent = parent;
        if (parent != null) {
            parent.physicalChildren.add(this);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[unid=" + getUnid() + ", name=" + getName() + ", externalId=" + externalId + "]";
    }
}
