/*
 * Tests how the driver turns a door's database rows into what an ENGAGE lock receives, and turns
 * lock audits back into events. All tests share one in-memory database built by the fixture. The
 * audit test saves events through the database facade and reads one back by its raw value. The
 * database-request test decrypts the credential the request carries using the site key. The one
 * test that changes the door's model does so inside a transaction that it always rolls back, so
 * the other tests still see an NDE door.
 */
package z9.drivers.allegion.engage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import z9.db.EvtBuilder;
import z9.drivers.allegion.engage.json.Config;
import z9.drivers.allegion.engage.json.DbRequest;
import z9.drivers.allegion.engage.json.EdgeDeviceAudit;
import z9.drivers.allegion.engage.json.EngageDateTime;
import z9.drivers.allegion.engage.json.Holiday;
import z9.drivers.allegion.engage.json.UserRecord;
import z9.drivers.allegion.engage.json.enums.WifiAlertEnable;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.Door;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.util.Bytes;

/** The conversions the servlet and the WebSocket driver make, for a door in an in-memory database. */
class Domain2AllegionEngageTest {
    /**
     * Static, so every test reads and writes the same in-memory database, named "d2ae".
     */
    static final EngageDoorFixture f = new EngageDoorFixture("d2ae");
    /**
     * Configs are serialized with the API's own Gson, so the JSON keys checked below are the ones
     * that API produces.
     */
    static final Gson gson = AllegionEngageJsonApi.buildGson();

    @Test
    void lockAuditsBecomeEvents() throws Exception {
        // The zone id comes from the driver's own lookup for the door; the fixture's account is
        // set to America/Chicago.
        DateTimeZone dtz = DateTimeZone.forID(Domain2AllegionEngage.getTimeZone(f.door));
        EdgeDeviceAudit audit = new EdgeDeviceAudit();
        audit.time = new EngageDateTime("20240102030405");
        try (Session s = f.dbMgr.openSession()) {
            audit.event = "09000011"; // its id carries the data word
            EvtBuilder b = Domain2AllegionEngage.toEvt(f.door, audit, null, dtz);
            // Saved in the open session, so the criteria query below can find the battery event
            // among the saved rows.
            f.dbFacade.saveEvt("", s, b);
            Evt external = b.getEvt();
            assertEquals(EvtCode.EXTERNAL, external.getEvtCode());
            assertEquals("09000011", external.getExternalEvtCodeId());
            assertEquals("Data Parse Event Parse Successful", external.getExternalEvtCodeText());

            // The last four hex digits, 16a8, are 5800 in decimal.
            audit.event = "010216a8"; // BATTERY_LEVEL, 5800 mV
            b = Domain2AllegionEngage.toEvt(f.door, audit, null, dtz);
            f.dbFacade.saveEvt("", s, b);
            Evt battery = b.getEvt();
            assertEquals(EvtCode.BATTERY_LEVEL, battery.getEvtCode());
            assertEquals(DevAspect.BATTERY_LEVEL, battery.getDevAspect());
            // The raw value is kept in millivolts; uniqueResult also fails if more than one saved
            // event has 5800.
            assertEquals(battery, s.createCriteria(Evt.class).add(Restrictions.eq("rawValue", new BigDecimal("5800"))).uniqueResult());
            // compareTo rather than equals, because BigDecimal.equals would also compare scale
            // (5.8 against, say, 5.800).
            assertEquals(0, new BigDecimal("5.8").compareTo(battery.getCookedValue()));
        }
    }

    @Test
    void doorDatabaseRequest() throws Exception {
        try (Session s = f.dbMgr.openSession()) {
            // Fetched again in this open session rather than using f.door, so the site and key
            // references are read through a live session.
            Door door = s.get(Door.class, f.door.getUnid());
            byte[] siteKey = f.dbFacade.loadEncryptionKey(s, door.getSite().getEncryptionKeyRef()).getBytes();
            // The lookups below find users by credential unid, so with this tracker each userID
            // equals its credential's unid.
            UserIdTracker tracker = new UserIdTracker_FromUnid(1);
            tracker.open();
            DbRequest r = Domain2AllegionEngage.buildDbRequest(door, tracker, null, siteKey, null, null, s);

            // the credential without access is left out; schedule 1 is 24x7, 2 the weekdays 08:00-17:00
            Map<Integer, UserRecord> users = r.db.userRecords.add.stream().collect(Collectors.toMap(u -> u.userID, Function.identity()));
            // Of the fixture's three credentials, the third has no door privilege, so only two
            // users are sent.
            assertEquals(2, users.size());
            assertEquals(List.of(2), users.get(f.cardCred.getUnid()).credentialSchedules);
            assertEquals(List.of(1), users.get(f.alwaysCred.getUnid()).credentialSchedules);
            assertEquals(2, r.db.schedules.size());
            // Index 1 is the second schedule, the weekday one: it starts at hour 8 and runs 540
            // minutes, that is 9 hours, which ends at 17:00.
            assertEquals(8, r.db.schedules.get(1).startHour);
            assertEquals(540, r.db.schedules.get(1).length);

            // the card as the lock decrypts it: FC 12 and card 1234 in 26 bits, bits reversed within each byte
            byte[] card = AllegionEngageCredentialEncryptor.decrypt(Bytes.fromHexString(users.get(f.cardCred.getUnid()).primaryCredential), siteKey);
            // The hex sent in the request must differ from the decrypted bytes, so the card never
            // travels in plain form.
            assertFalse(users.get(f.cardCred.getUnid()).primaryCredential.equalsIgnoreCase(Bytes.toHexString(card)));
            assertEquals("60409600", Bytes.toHexString(AllegionEngageCredentialEncryptor.removeFFPadding(card)));

            // the repeating holiday in its remaining years, all day; the one whose repeats ended is left out
            List<String> expected = new ArrayList<>();
            // The holiday first fell two years before f.holiday and repeats 5 times, which leaves
            // four dates: f.holiday and the three years after it.
            for (int i = 0; i <= 3; i++) {
                // LocalDate prints yyyy-MM-dd; with the dashes removed and 000000 appended, each
                // date starts at midnight.
                expected.add(f.holiday.plusYears(i).toString().replace("-", "") + "000000");
            }
            assertEquals(expected, r.db.holidays.stream().map((Holiday h) -> h.startDateTime.time).collect(Collectors.toList()));

            // The fixture's strike time is 4500 ms, and it is sent as a relock of 5.
            assertEquals(5, r.config.relock);
            // The version must be written as 0x followed by exactly 16 uppercase hex digits.
            assertTrue(r.nextDbVersionTimestamp.matches("0x[0-9A-F]{16}"), r.nextDbVersionTimestamp);
        }
    }

    @Test
    void lockConfigLeavesOutWhatTheModelLacks() {
        try (Session s = f.dbMgr.openSession()) {
            Door door = s.get(Door.class, f.door.getUnid());
            String nde = gson.toJson(Domain2AllegionEngage.toConfig(door, null, null));
            assertTrue(nde.contains("\"wifiAlertEn\":"), nde);
            // The fixture's DevModConfig has beeperEnable FALSE, which is sent as "F".
            assertTrue(nde.contains("\"bprEn\":\"F\""), nde);
            assertTrue(nde.contains("\"relock\":5"), nde);
            // The native update runs in a transaction so that it can be undone.
            s.beginTransaction();
            try {
                s.createNativeQuery("UPDATE \"Dev\" SET \"devMod\" = 'DOOR_ALLEGION_ENGAGE_RC' WHERE \"unid\" = " + door.getUnid()).executeUpdate();
                // The refresh is needed because the native query bypasses the entity, whose loaded
                // devMod would otherwise stay NDE.
                s.refresh(door);
                String rc = gson.toJson(Domain2AllegionEngage.toConfig(door, null, null));
                // For the RC model the key is left out entirely, not just left empty, while the
                // beeper setting is still sent.
                assertFalse(rc.contains("\"wifiAlertEn\""), rc);
                assertTrue(rc.contains("\"bprEn\":\"F\""), rc);
            } finally {
                // The rollback sits in finally so that even a failed assertion leaves the shared
                // door as NDE.
                s.getTransaction().rollback();
            }
        }
    }

    @Test
    void auditsSelectedAsWifiAlertsInTheDefaultLimitImmediateAlertMode() {
        Config config = new Config();
        config.wifiAlertEnable = WifiAlertEnable.LIMIT_IMMEDIATE_ALERT;
        // The selection entry 0x0700 and the audit id 07000000 share the leading digits 0700.
        config.wifiAlertSelection = List.of("0x0700");
        assertTrue(Domain2AllegionEngage.configuredAsWifiAlert("07000000", config));
        // With alerts disabled, the same selected audit is not treated as an alert.
        config.wifiAlertEnable = WifiAlertEnable.DISABLED;
        assertFalse(Domain2AllegionEngage.configuredAsWifiAlert("07000000", config));
    }
}
