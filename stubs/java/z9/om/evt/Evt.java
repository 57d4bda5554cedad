// Stand-in for the Z9 platform's class: a stored event.
package z9.om.evt;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import z9.om.Color;
import z9.om.dev.state.DevAspect;

@Entity
public class Evt {
    @Id @GeneratedValue
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private EvtCode evtCode;
    @Enumerated(EnumType.STRING)
    private EvtSubCode evtSubCode;
    @Enumerated(EnumType.STRING)
    private DevAspect devAspect;
    /** when the device says it happened */
    private Date hwTime;
    /** when it was stored */
    private Date dbTime;
    private Long seqNo;
    private String externalEvtCodeId;
    private String externalEvtCodeText;
    private String externalSubCodeId;
    private String externalSubCodeText;
    private String data;
    @Column(precision = 19, scale = 6)
    private BigDecimal rawValue;
    @Column(precision = 19, scale = 6)
    private BigDecimal cookedValue;
    @Embedded
    private Color bgColor;
    @Embedded
    private EvtDevRef evtDevRef;
    @Embedded
    private EvtControllerRef evtControllerRef;
    @Embedded
    private EvtCredRef evtCredRef;
    @Embedded
    private EvtCredHolderRef evtCredHolderRef;
    @Embedded
    private EvtModifiers evtModifiers;

    public Integer getUnid() { return unid; }
    public EvtCode getEvtCode() { return evtCode; }
    public void setEvtCode(EvtCode evtCode) { this.evtCode = evtCode; }
    public EvtSubCode getEvtSubCode() { return evtSubCode; }
    public void setEvtSubCode(EvtSubCode evtSubCode) { this.evtSubCode = evtSubCode; }
    public DevAspect getDevAspect() { return devAspect; }
    public void setDevAspect(DevAspect devAspect) { this.devAspect = devAspect; }
    public Date getHwTime() { return hwTime; }
    public void setHwTime(Date hwTime) { this.hwTime = hwTime; }
    public Date getDbTime() { return dbTime; }
    public void setDbTime(Date dbTime) { this.dbTime = dbTime; }
    public Long getSeqNo() { return seqNo; }
    public String getExternalEvtCodeId() { return externalEvtCodeId; }
    public void setExternalEvtCodeId(String externalEvtCodeId) { this.externalEvtCodeId = externalEvtCodeId; }
    public String getExternalEvtCodeText() { return externalEvtCodeText; }
    public void setExternalEvtCodeText(String externalEvtCodeText) { this.externalEvtCodeText = externalEvtCodeText; }
    public String getExternalSubCodeId() { return externalSubCodeId; }
    public String getExternalSubCodeText() { return externalSubCodeText; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public void setRawValue(BigDecimal rawValue) { this.rawValue = rawValue; }
    public BigDecimal getCookedValue() { return cookedValue; }
    public void setCookedValue(BigDecimal cookedValue) { this.cookedValue = cookedValue; }
    public void setBgColor(Color bgColor) { this.bgColor = bgColor; }
    public EvtDevRef getEvtDevRef() { return evtDevRef; }
    public void setEvtDevRef(EvtDevRef evtDevRef) { this.evtDevRef = evtDevRef; }
    public EvtControllerRef getEvtControllerRef() { return evtControllerRef; }
    public void setEvtControllerRef(EvtControllerRef evtControllerRef) { this.evtControllerRef = evtControllerRef; }
    public EvtCredRef getEvtCredRef() { return evtCredRef; }
    public void setEvtCredRef(EvtCredRef evtCredRef) { this.evtCredRef = evtCredRef; }
    public EvtCredHolderRef getEvtCredHolderRef() { return evtCredHolderRef; }
    public void setEvtCredHolderRef(EvtCredHolderRef evtCredHolderRef) { this.evtCredHolderRef = evtCredHolderRef; }
    public EvtModifiers getEvtModifiers() { return evtModifiers; }
    public void setEvtModifiers(EvtModifiers evtModifiers) { this.evtModifiers = evtModifiers; }

    @Override
    public String toString() {
        return "Evt[unid=" + unid + ", " + evtCode + (evtSubCode == null ? "" : "/" + evtSubCode)
                + (devAspect == null ? "" : ", devAspect=" + devAspect) + ", hwTime=" + hwTime + ", dev=" + evtDevRef
                + (evtCredRef == null ? "" : ", cred=" + evtCredRef.getUnid())
                + (externalEvtCodeId == null ? "" : ", external=" + externalEvtCodeId + " " + externalEvtCodeText)
                + (data == null ? "" : ", data=" + data) + (cookedValue == null ? "" : ", cookedValue=" + cookedValue) + "]";
    }
}
