// Stand-in for the Z9 platform's class: the credential holder of an event, as recorded in the event.
package z9.om.evt;

import javax.persistence.Embeddable;

import z9.om.credholder.CredHolder;

@Embeddable
public class EvtCredHolderRef {
    private Integer credHolderUnid;
    private String credHolderName;

    public EvtCredHolderRef() {
    }

    public EvtCredHolderRef(CredHolder credHolder) {
        credHolderUnid = credHolder.getUnid();
        credHolderName = credHolder.getName();
    }

    public Integer getUnid() { return credHolderUnid; }
}
