// Stand-in for the Z9 platform's class: the controller above an event's device, as recorded in the event.
package z9.om.evt;

import javax.persistence.Embeddable;

import z9.om.dev.Dev;

@Embeddable
public class EvtControllerRef {
    private Integer controllerUnid;
    private String controllerName;

    public EvtControllerRef() {
    }

    public EvtControllerRef(Dev controller) {
        controllerUnid = controller.getUnid();
        controllerName = controller.getName();
    }

    public Integer getUnid() { return controllerUnid; }
}
