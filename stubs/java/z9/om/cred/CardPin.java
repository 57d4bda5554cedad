// Stand-in for the Z9 platform's class: a credential's card number, facility and issue codes and PIN.
package z9.om.cred;

import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class CardPin {
    @Column(precision = 40, scale = 0)
    private BigInteger credNum;
    private Integer facilityCode;
    @Column(precision = 40, scale = 0)
    private BigInteger issueCode;
    private String pin;

    public BigInteger getCredNum() { return credNum; }
    public Integer getFacilityCode() { return facilityCode; }
    public BigInteger getIssueCode() { return issueCode; }
    public String getPin() { return pin; }
}
