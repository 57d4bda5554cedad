// Stand-in for the Z9 platform's class: what a destination (e.g. a lock) holds of one object: its tag there and extras.
package z9.om.sync;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class SyncStateElement {
    @Id @GeneratedValue
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private SyncDestinationType destType;
    private String destId;
    @Enumerated(EnumType.STRING)
    private SyncObjType objType;
    private Integer objUnid;
    private String objTag;
    private Integer objVersion;
    private String remoteTag;
    private String remoteExtra;

    public void setDestType(SyncDestinationType destType) { this.destType = destType; }
    public void setDestId(String destId) { this.destId = destId; }
    public void setObjType(SyncObjType objType) { this.objType = objType; }
    public Integer getObjUnid() { return objUnid; }
    public void setObjUnid(Integer objUnid) { this.objUnid = objUnid; }
    public String getObjTag() { return objTag; }
    public void setObjTag(String objTag) { this.objTag = objTag; }
    public Integer getObjVersion() { return objVersion; }
    public void setObjVersion(Integer objVersion) { this.objVersion = objVersion; }
    public String getRemoteTag() { return remoteTag; }
    public void setRemoteTag(String remoteTag) { this.remoteTag = remoteTag; }
    public String getRemoteExtra() { return remoteExtra; }
    public void setRemoteExtra(String remoteExtra) { this.remoteExtra = remoteExtra; }

    @Override
    public String toString() {
        return "SyncStateElement[" + destType + ":" + destId + ", " + objType + ":" + objUnid + ", remoteTag=" + remoteTag
                + ", remoteExtra=" + remoteExtra + "]";
    }
}
