// Stand-in for the Z9 platform's class: a credential (card and/or PIN) of a credential holder, with its door privileges.
package z9.om.cred;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;
import z9.om.cred.priv.DoorAccessModifiers;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.credholder.CredHolder;

@Entity
public class Cred extends ObjBase implements AccountLinked {
    @ManyToOne
    private Account account;
    @ManyToOne
    private CredHolder credHolder;
    @ManyToOne
    private CredTemplate credTemplate;
    @Embedded
    private CardPin cardPin;
    @Embedded
    private AllowedPrivTypes allowedPrivTypes;
    @Enumerated(EnumType.STRING)
    private CredLifecycle lifecycle;
    @Embedded
    private CredCommandBehavior commandBehavior;
    private Date effective;
    private Date expires;
    @Embedded
    private DoorAccessModifiers doorAccessModifiers;
    @OneToMany(mappedBy = "cred", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<DoorAccessPriv> doorAccessPrivs = new ArrayList<>();

    @Override public Account getAccount() { return account; }
    public CredHolder getCredHolder() { return credHolder; }
    public CredTemplate getCredTemplate() { return credTemplate; }
    public CardPin getCardPin() { return cardPin; }
    public AllowedPrivTypes getAllowedPrivTypes() { return allowedPrivTypes; }
    public CredLifecycle getLifecycle() { return lifecycle; }
    public CredCommandBehavior getCommandBehavior() { return commandBehavior; }
    public Date getEffective() { return effective; }
    public Date getExpires() { return expires; }
    public DoorAccessModifiers getDoorAccessModifiers() { return doorAccessModifiers; }
    public List<DoorAccessPriv> getDoorAccessPrivs() { return doorAccessPrivs; }
}
