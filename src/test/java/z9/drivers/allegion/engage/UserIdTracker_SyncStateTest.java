package z9.drivers.allegion.engage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

import z9.db.DbFacade;
import z9.drivers.allegion.engage.json.DbRequest;
import z9.drivers.allegion.engage.json.UserRecord;
import z9.om.cred.Cred;
import z9.om.dev.types.Door;
import z9.om.sync.SyncStateElement;

/** User ids kept as the door's sync state, as the WebSocket driver and the servlet keep them around a database download. */
class UserIdTracker_SyncStateTest {
    static final EngageDoorFixture f = new EngageDoorFixture("userids");

    static UserIdTracker_SyncState open(Session s) {
        UserIdTracker_SyncState tracker = new UserIdTracker_SyncState(1, "", s, s.get(Door.class, f.door.getUnid()));
        tracker.open();
        return tracker;
    }

    @Test
    void userIdsTrackedThroughSyncState() throws Exception {
        DbRequest delivered;
        try (Session s = f.dbMgr.openSession()) {
            UserIdTracker_SyncState tracker = open(s);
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
                Cred cred = s.get(Cred.class, tracker.fromUserID(u.userID));
                assertEquals(u.userID, tracker.toUserID(cred, 0));
            }

            // a database without the first user retires its id until the lock holds that database
            Integer first = tracker.fromUserID(users.get(0).userID);
            DbRequest next = new DbRequest();
            next.db = delivered.db;
            next.db.userRecords.add = new ArrayList<>(users.subList(1, 2));
            next.nextDbVersionTimestamp = "0x00000000000000A1";
            tracker.writeUserIds(s, next);
            assertEquals(first, tracker.fromUserID(users.get(0).userID));
            tracker.onLockHoldsDb(s, "0x00000000000000A1");
            assertNull(tracker.fromUserID(users.get(0).userID));
            DbFacade.flushAndCommit(s);
            assertEquals(1, s.createCriteria(SyncStateElement.class).list().size());
        }
    }
}
