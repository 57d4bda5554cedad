// Stand-in for the Z9 platform's class: qualifiers of an event.
package z9.om.evt;

import javax.persistence.Embeddable;

@Embeddable
public class EvtModifiers {
    /** the device's clock was found off when it reported the event */
    private Boolean inaccurateHwTime;

    public Boolean getInaccurateHwTime() { return inaccurateHwTime; }
    public void setInaccurateHwTime(Boolean inaccurateHwTime) { this.inaccurateHwTime = inaccurateHwTime; }
}
