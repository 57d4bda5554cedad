// Stand-in for the Z9 platform's class: the device an event is about, as recorded in the event (kept if the device goes).
package z9.om.evt;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevOrEvtDevRef;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;

@Embeddable
public class EvtDevRef implements DevOrEvtDevRef {
    private Integer devUnid;
    private String devName;
    @Enumerated(EnumType.STRING)
    private DevType devType;
    @Enumerated(EnumType.STRING)
    private DevMod devMod;
    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;
    private String devExternalId;

    public EvtDevRef() {
    }

    public EvtDevRef(Dev dev) {
        devUnid = dev.getUnid();
        devName = dev.getName();
        devType = dev.getDevType();
        devMod = dev.getDevMod();
        devPlatform = dev.getDevPlatform();
        devExternalId = dev.getExternalId();
    }

    public Integer getUnid() { return devUnid; }
    public String getName() { return devName; }
    public DevType getDevType() { return devType; }
    public void setDevType(DevType devType) { this.devType = devType; }
    public DevMod getDevMod() { return devMod; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public void setExternalId(String externalId) { this.devExternalId = externalId; }

    @Override
    public String toString() {
        return "EvtDevRef[unid=" + devUnid + ", name=" + devName + ", " + devType + ", " + devPlatform + ", externalId="
                + devExternalId + "]";
    }
}
