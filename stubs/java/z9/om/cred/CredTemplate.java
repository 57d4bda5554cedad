// Stand-in for the Z9 platform's class: a credential template.
package z9.om.cred;

import javax.persistence.Embedded;
import javax.persistence.Entity;

import z9.om.ObjBase;

@Entity
public class CredTemplate extends ObjBase {
    @Embedded
    private CardPinTemplate cardPinTemplate;

    public CardPinTemplate getCardPinTemplate() { return cardPinTemplate; }
}
