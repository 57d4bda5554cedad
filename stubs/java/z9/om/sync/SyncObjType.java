// Stand-in for the Z9 platform's class: the kinds of object whose sync state is kept.
package z9.om.sync;

public enum SyncObjType {
    CRED
}
