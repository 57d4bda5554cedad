// Stand-in for the Z9 platform's class: a credential template's card part: its data layout, or any of the account's.
package z9.om.cred;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

import z9.om.cred.datalayout.DataLayout;

@Embeddable
public class CardPinTemplate {
    private Boolean anyDataLayout;
    @ManyToOne
    private DataLayout dataLayout;

    public Boolean getAnyDataLayout() { return anyDataLayout; }
    public DataLayout getDataLayout() { return dataLayout; }
}
