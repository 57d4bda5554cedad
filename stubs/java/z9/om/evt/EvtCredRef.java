// Stand-in for the Z9 platform's class: the credential of an event, as recorded in the event.
package z9.om.evt;

import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import z9.om.cred.CardPin;
import z9.om.cred.Cred;

@Embeddable
public class EvtCredRef {
    private Integer credUnid;
    @Column(precision = 40, scale = 0)
    private BigInteger credNum;
    private Integer facilityCode;
    @Column(precision = 40, scale = 0)
    private BigInteger issueCode;

    public EvtCredRef() {
    }

    /** a credential as read, not (or not yet) matched to a Cred */
    public EvtCredRef(BigInteger credNum, Integer facilityCode, BigInteger issueCode) {
        this.credNum = credNum;
        this.facilityCode = facilityCode;
        this.issueCode = issueCode;
    }

    public EvtCredRef(Cred cred) {
        credUnid = cred.getUnid();
        CardPin cardPin = cred.getCardPin();
        if (cardPin != null) {
            credNum = cardPin.getCredNum();
            facilityCode = cardPin.getFacilityCode();
            issueCode = cardPin.getIssueCode();
        }
    }

    public Integer getUnid() { return credUnid; }
}
