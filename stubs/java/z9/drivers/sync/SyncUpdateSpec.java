// Stand-in for the Z9 platform's class: one change to a destination's sync state: store or delete one object's element.
package z9.drivers.sync;

import z9.om.cred.Cred;
import z9.om.sync.SyncObjType;

public class SyncUpdateSpec {
    public final boolean delete;
    public final SyncObjType objType;
    public final int objUnid;
    public final String objTag;
    public final Integer objVersion;
    public final String remoteTag;
    public final String remoteExtra;

    private SyncUpdateSpec(boolean delete, SyncObjType objType, int objUnid, String objTag, Integer objVersion,
            String remoteTag, String remoteExtra) {
        this.delete = delete;
        this.objType = objType;
        this.objUnid = objUnid;
        this.objTag = objTag;
        this.objVersion = objVersion;
        this.remoteTag = remoteTag;
        this.remoteExtra = remoteExtra;
    }

    public static SyncUpdateSpec buildUpdate(Cred cred, String remoteTag, String remoteExtra) {
        return buildUpdate(SyncObjType.CRED, cred.getUnid(), null, null, remoteTag, remoteExtra);
    }

    public static SyncUpdateSpec buildUpdate(SyncObjType objType, int objUnid, String objTag, Integer objVersion,
            String remoteTag, String remoteExtra) {
        return new SyncUpdateSpec(false, objType, objUnid, objTag, objVersion, remoteTag, remoteExtra);
    }

    public static SyncUpdateSpec buildDelete(Class<?> objClass, int objUnid) {
        if (!Cred.class.isAssignableFrom(objClass)) {
            throw new IllegalArgumentException("No SyncObjType for " + objClass.getName());
        }
        return new SyncUpdateSpec(true, SyncObjType.CRED, objUnid, null, null, null, null);
    }

    @Override
    public String toString() {
        return (delete ? "delete " : "update ") + objType + ":" + objUnid + (delete ? "" : " remoteTag=" + remoteTag
                + " remoteExtra=" + remoteExtra);
    }
}
