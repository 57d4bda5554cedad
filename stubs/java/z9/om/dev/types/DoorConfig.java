// Stand-in for the Z9 platform's class: a door's settings (times in milliseconds, data layouts, pairing key, ignored events).
package z9.om.dev.types;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.dev.state.MaskingState;
import z9.om.evt.EvtCode;

@Entity
public class DoorConfig {
    @Id @GeneratedValue
    private Integer unid;
    private Integer strikeTime;
    private Integer heldTime;
    private Integer extendedStrikeTime;
    @Enumerated(EnumType.STRING)
    private MaskingState defaultDoorHeldMaskingState;
    @Enumerated(EnumType.STRING)
    private DoorStrikeReleaseMode strikeReleaseMode;
    /** true or null: every data layout of the account applies, else only {@link #dataLayouts} */
    private Boolean allDataLayouts;
    @ManyToMany
    private Set<DataLayout> dataLayouts = new HashSet<>();
    /** the key the door's lock was paired with */
    @Embedded
    private EncryptionKeyRef encryptionKeyRef;
    /** dev actions (unlock, resync, ...) are refused for the door */
    private boolean devActionsDisabled;
    /** a lockdown of the door's parent does not apply to the door */
    private boolean ignoreParentEmergencyStaticStateLocked;
    /** events of these codes from the door are not stored */
    @ElementCollection
    @Enumerated(EnumType.STRING)
    private Set<EvtCode> ignoredEvtCodes = new HashSet<>();

    public Integer getStrikeTime() { return strikeTime; }
    public Integer getHeldTime() { return heldTime; }
    public Integer getExtendedStrikeTime() { return extendedStrikeTime; }
    public MaskingState getDefaultDoorHeldMaskingState() { return defaultDoorHeldMaskingState; }
    public DoorStrikeReleaseMode getStrikeReleaseMode() { return strikeReleaseMode; }
    public Boolean getAllDataLayouts() { return allDataLayouts; }
    public Set<DataLayout> getDataLayouts() { return dataLayouts; }
    public EncryptionKeyRef getEncryptionKeyRef() { return encryptionKeyRef; }
    public void setEncryptionKeyRef(EncryptionKeyRef encryptionKeyRef) { this.encryptionKeyRef = encryptionKeyRef; }
    public boolean getDevActionsDisabled() { return devActionsDisabled; }
    public void setDevActionsDisabled(boolean devActionsDisabled) { this.devActionsDisabled = devActionsDisabled; }
    public boolean getIgnoreParentEmergencyStaticStateLocked() { return ignoreParentEmergencyStaticStateLocked; }
    public void setIgnoreParentEmergencyStaticStateLocked(boolean b) { this.ignoreParentEmergencyStaticStateLocked = b; }
    public Set<EvtCode> getIgnoredEvtCodes() { return ignoredEvtCodes; }
}
