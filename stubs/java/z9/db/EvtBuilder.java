// Stand-in for the Z9 platform's class: builds an Evt, fluently; DbFacade.saveEvt stores it.
package z9.db;

import java.math.BigDecimal;

import org.joda.time.DateTime;

import z9.om.Color;
import z9.om.cred.Cred;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.state.DevAspect;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtControllerRef;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtModifiers;
import z9.om.evt.EvtSubCode;

public class EvtBuilder {
    /** a device time further ahead of the server's than this marks the event's hardware time as inaccurate */
    static final long MAX_HW_TIME_DRIFT_MILLIS = 24L * 60 * 60 * 1000;

    private final Evt evt = new Evt();

    public EvtBuilder(EvtCode evtCode) {
        evt.setEvtCode(evtCode);
    }

    public EvtBuilder evtSubCode(EvtSubCode evtSubCode) {
        evt.setEvtSubCode(evtSubCode);
        return this;
    }

    public EvtBuilder devAspect(DevAspect devAspect) {
        evt.setDevAspect(devAspect);
        return this;
    }

    /** the device, and the controller above it */
    public EvtBuilder dev(Dev dev) {
        evt.setEvtDevRef(new EvtDevRef(dev));
        for (Dev parent = dev.getPhysicalParent(); parent != null; parent = parent.getPhysicalParent()) {
            if (parent.getDevType() == DevType.IO_CONTROLLER) {
                evt.setEvtControllerRef(new EvtControllerRef(parent));
                break;
            }
        }
        return this;
    }

    public EvtBuilder evtDevRef(EvtDevRef evtDevRef) {
        evt.setEvtDevRef(evtDevRef);
        return this;
    }

    public EvtBuilder evtCredRef(EvtCredRef evtCredRef) {
        evt.setEvtCredRef(evtCredRef);
        return this;
    }

    public EvtBuilder credAndCredHolder(Cred cred) {
        evt.setEvtCredRef(new EvtCredRef(cred));
        evt.setEvtCredHolderRef(cred.getCredHolder() == null ? null : new EvtCredHolderRef(cred.getCredHolder()));
        return this;
    }

    /** the device's time of the event; marked inaccurate when it lies more than a day in the future */
    public EvtBuilder hwDateTime_CheckAccuracy(DateTime hwDateTime) {
        evt.setHwTime(hwDateTime.toDate());
        if (hwDateTime.getMillis() - System.currentTimeMillis() > MAX_HW_TIME_DRIFT_MILLIS) {
            EvtModifiers evtModifiers = new EvtModifiers();
            evtModifiers.setInaccurateHwTime(true);
            evt.setEvtModifiers(evtModifiers);
        }
        return this;
    }

    public EvtBuilder hwAnddbDateTime(DateTime dateTime) {
        evt.setHwTime(dateTime.toDate());
        evt.setDbTime(dateTime.toDate());
        return this;
    }

    public EvtBuilder externalEvtCodeId(String externalEvtCodeId) {
        evt.setExternalEvtCodeId(externalEvtCodeId);
        return this;
    }

    public EvtBuilder externalEvtCodeText(String externalEvtCodeText) {
        evt.setExternalEvtCodeText(externalEvtCodeText);
        return this;
    }

    public EvtBuilder bgColor(Color bgColor) {
        evt.setBgColor(bgColor);
        return this;
    }

    public EvtBuilder rawValue(BigDecimal rawValue) {
        evt.setRawValue(rawValue);
        return this;
    }

    public EvtBuilder cookedValue(BigDecimal cookedValue) {
        evt.setCookedValue(cookedValue);
        return this;
    }

    public EvtBuilder data(String data) {
        evt.setData(data);
        return this;
    }

    public Evt getEvt() {
        return evt;
    }
}
