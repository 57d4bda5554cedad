// Stand-in for the Z9 platform's class: what a sync state is kept for.
package z9.om.sync;

public enum SyncDestinationType {
    DEV
}
