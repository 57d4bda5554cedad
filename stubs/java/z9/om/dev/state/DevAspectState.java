// Stand-in for the Z9 platform's class: the current state of one aspect of one device.
package z9.om.dev.state;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import z9.om.dev.Dev;
import z9.om.dev.types.DoorModeType;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = {"dev_unid", "devAspect"}))
public class DevAspectState {
    @Id @GeneratedValue
    private Integer unid;
    @ManyToOne(optional = false)
    private Dev dev;
    @Enumerated(EnumType.STRING)
    private DevAspect devAspect;
    @Enumerated(EnumType.STRING)
    private CommState commState;
    private String data;
    private Double cookedValue;
    @Enumerated(EnumType.STRING)
    private ActivityState activityState;
    @Enumerated(EnumType.STRING)
    private TamperState tamperState;
    @Enumerated(EnumType.STRING)
    private DoorLocalState doorLocalState;
    @Enumerated(EnumType.STRING)
    private DoorModeType doorModeType;
    @Enumerated(EnumType.STRING)
    private BatteryState batteryState;
    @Enumerated(EnumType.STRING)
    private CommActivityState commActivityState;
    /** when the state last changed */
    private Date changed;

    protected DevAspectState() {
    }

    public DevAspectState(Dev dev, DevAspect devAspect) {
        this.dev = dev;
        this.devAspect = devAspect;
    }

    public CommState getCommState() { return commState; }
    public void setCommState(CommState commState) { this.commState = commState; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public Double getCookedValue() { return cookedValue; }
    public void setCookedValue(Double cookedValue) { this.cookedValue = cookedValue; }
    public ActivityState getActivityState() { return activityState; }
    public void setActivityState(ActivityState activityState) { this.activityState = activityState; }
    public TamperState getTamperState() { return tamperState; }
    public void setTamperState(TamperState tamperState) { this.tamperState = tamperState; }
    public DoorLocalState getDoorLocalState() { return doorLocalState; }
    public void setDoorLocalState(DoorLocalState doorLocalState) { this.doorLocalState = doorLocalState; }
    public DoorModeType getDoorModeType() { return doorModeType; }
    public void setDoorModeType(DoorModeType doorModeType) { this.doorModeType = doorModeType; }
    public BatteryState getBatteryState() { return batteryState; }
    public void setBatteryState(BatteryState batteryState) { this.batteryState = batteryState; }
    public CommActivityState getCommActivityState() { return commActivityState; }
    public void setCommActivityState(CommActivityState commActivityState) { this.commActivityState = commActivityState; }
    public void setChanged(Date changed) { this.changed = changed; }

    @Override
    public String toString() {
        return "DevAspectState[dev=" + dev.getUnid() + ", " + devAspect + ", commState=" + commState + ", data=" + data
                + ", cookedValue=" + cookedValue + (activityState == null ? "" : ", " + activityState)
                + (tamperState == null ? "" : ", " + tamperState) + (doorLocalState == null ? "" : ", " + doorLocalState)
                + (doorModeType == null ? "" : ", " + doorModeType) + (batteryState == null ? "" : ", " + batteryState)
                + (commActivityState == null ? "" : ", " + commActivityState) + "]";
    }
}
