/*
 * Maps credentials to lock user ids with UserIdTracker_SyncState and keeps those ids as
 * SyncStateElement rows for one door. The first test uses the shared fixture's database: it builds
 * a request for the door, stores the delivered ids and commits, then reopens a session to check
 * that the ids map both ways. It then shows a removed id surviving until the lock reports holding
 * the matching database version. The other two tests fill the cache with loadCache and check only
 * the specs that buildSyncSpecs returns. They never commit.
 */
package z9.drivers.allegion.engage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

import z9.db.DbFacade;
import z9.drivers.allegion.engage.json.Db;
import z9.drivers.allegion.engage.json.DbRequest;
import z9.drivers.allegion.engage.json.UserRecord;
import z9.drivers.allegion.engage.json.UserRecords;
import z9.drivers.sync.SyncUpdateSpec;
import z9.om.cred.Cred;
import z9.om.dev.types.Door;
import z9.om.sync.SyncStateElement;

/** User ids kept as the door's sync state, as the WebSocket driver and the servlet keep them around a database download. */
class UserIdTracker_SyncStateTest {
    /**
     * One fixture serves every test in the class; only the first test commits rows to its
     * database.
     */
    static final EngageDoorFixture f = new EngageDoorFixture("userids");

    static UserIdTracker_SyncState open(Session s) {
        // The door is reloaded through s rather than taken from f.door, so the tracker works on an
        // object attached to that session. It is opened before being returned.
        UserIdTracker_SyncState tracker = new UserIdTracker_SyncState(1, "", s, s.get(Door.class, f.door.getUnid()));
        tracker.open();
        return tracker;
    }

    /** a delivered database that replaces all the lock's users with those of the given ids */
    static DbRequest replacingAll(String nextDbVersion, int... userIDs) {
        DbRequest delivered = new DbRequest();
        delivered.nextDbVersionTimestamp = nextDbVersion;
        delivered.db = new Db();
        delivered.db.userRecords = new UserRecords();
        // With deleteAll set, the delivered user set is exactly the ids given;
        // replacingAll("0x03") with no ids empties the lock.
        delivered.db.userRecords.deleteAll = true;
        delivered.db.userRecords.add = new ArrayList<>();
        for (int userID : userIDs) {
            UserRecord u = new UserRecord();
            u.userID = userID;
            delivered.db.userRecords.add.add(u);
        }
        return delivered;
    }

    @Test
    void userIdsTrackedThroughSyncState() throws Exception {
        DbRequest delivered;
        try (Session s = f.dbMgr.openSession()) {
            UserIdTracker_SyncState tracker = open(s);
            // The tracker is passed to buildDbRequest, so the user ids written into the request
            // come from it. writeUserIds then records them, and the commit makes them visible to
            // the next session.
            delivered = Domain2AllegionEngage.buildDbRequest(s.get(Door.class, f.door.getUnid()), tracker, null, EngageDoorFixture.SITE_KEY, null, null, s);
            tracker.writeUserIds(s, delivered);
            DbFacade.flushAndCommit(s);
        }
        List<UserRecord> users = delivered.db.userRecords.add;
        assertEquals(2, users.size());
        try (Session s = f.dbMgr.openSession()) {
            // the credential without access got an id too, but was not delivered: not stored
            assertEquals(2, s.createCriteria(SyncStateElement.class).list().size());
            UserIdTracker_SyncState tracker = open(s);
            for (UserRecord u : users) {
                // Each delivered id resolves to a credential, and asking the reopened tracker for
                // that credential's id gives the same number back.
                Cred cred = s.get(Cred.class, tracker.fromUserID(u.userID));
                assertEquals(u.userID, tracker.toUserID(cred, 0));
            }

            // a database without the first user retires its id until the lock holds that database
            Integer first = tracker.fromUserID(users.get(0).userID);
            DbRequest next = new DbRequest();
            next.db = delivered.db;
            // next shares delivered's Db object, so this also replaces delivered's add list. users
            // still refers to the old list of two, which is why users.get(0) still names the
            // dropped user.
            next.db.userRecords.add = new ArrayList<>(users.subList(1, 2));
            next.nextDbVersionTimestamp = "0x00000000000000A1";
            tracker.writeUserIds(s, next);
            // Writing a database that lacks the id does not drop it yet: the lock has not
            // confirmed holding version A1.
            assertEquals(first, tracker.fromUserID(users.get(0).userID));
            // The version given here must match the nextDbVersionTimestamp written above for the
            // retired id to be dropped.
            tracker.onLockHoldsDb(s, "0x00000000000000A1");
            assertNull(tracker.fromUserID(users.get(0).userID));
            DbFacade.flushAndCommit(s);
            assertEquals(1, s.createCriteria(SyncStateElement.class).list().size());
        }
    }

    @Test
    void aNewUserIdIsStoredOnceAndRetiredByALaterDatabase() throws Exception {
        try (Session s = f.dbMgr.openSession()) {
            // loadCache with an empty list stands in for open(), so the tracker starts with no
            // stored ids.
            UserIdTracker_SyncState tracker = new UserIdTracker_SyncState(1, "", s, f.door);
            tracker.loadCache(new ArrayList<>());
            int userID = tracker.toUserID(f.cardCred, 0);
            // The sequence: a first database holding the new id gives one spec to store it, and a
            // second with the same id gives no spec since nothing changed. A third without it
            // gives one spec whose remoteExtra is retiredMarker("0x03").
            assertEquals(1, tracker.buildSyncSpecs(replacingAll("0x01", userID)).size());
            assertEquals(List.of(), tracker.buildSyncSpecs(replacingAll("0x02", userID)));
            List<SyncUpdateSpec> retired = tracker.buildSyncSpecs(replacingAll("0x03"));
            assertEquals(1, retired.size());
            assertEquals(UserIdTracker_SyncState.retiredMarker("0x03"), retired.get(0).remoteExtra);
        }
    }

    @Test
    void aUserIdDeletedByADatabaseWithoutVersionIsForgotten() throws Exception {
        try (Session s = f.dbMgr.openSession()) {
            UserIdTracker_SyncState tracker = new UserIdTracker_SyncState(1, "", s, f.door);
            // A stored row mapping the card credential to remote tag "5", loaded as if read back
            // from the database.
            SyncStateElement stored = new SyncStateElement();
            stored.setObjUnid(f.cardCred.getUnid());
            stored.setRemoteTag("5");
            tracker.loadCache(List.of(stored));
            // With no next version there is nothing to wait for, so the spec is a delete and id 5
            // is gone at once. A second identical database then yields no spec.
            assertTrue(tracker.buildSyncSpecs(replacingAll(null)).get(0).delete);
            assertNull(tracker.fromUserID(5));
            assertEquals(List.of(), tracker.buildSyncSpecs(replacingAll(null)));
        }
    }
}
