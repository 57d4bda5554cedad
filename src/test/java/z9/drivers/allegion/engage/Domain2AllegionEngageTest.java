package z9.drivers.allegion.engage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import z9.db.EvtBuilder;
import z9.drivers.allegion.engage.json.DbRequest;
import z9.drivers.allegion.engage.json.EdgeDeviceAudit;
import z9.drivers.allegion.engage.json.EdgeDeviceLockStatusResult;
import z9.drivers.allegion.engage.json.EdgeDeviceStatus;
import z9.drivers.allegion.engage.json.EngageDateTime;
import z9.drivers.allegion.engage.json.Holiday;
import z9.drivers.allegion.engage.json.UserRecord;
import z9.om.cred.Cred;
import z9.om.dev.DevMod;
import z9.om.dev.state.BatteryState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorModeType;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtSubCode;
import z9.util.Bytes;

/** The conversions the servlet and the WebSocket driver make, for a door in an in-memory database. */
class Domain2AllegionEngageTest {
    static final EngageDoorFixture f = new EngageDoorFixture("d2ae");
    static final Gson gson = AllegionEngageJsonApi.buildGson();

    /** as AllegionEngageServlet.saveAudits: the audit's event, with the credential of the SUCCESS paired with it, stored */
    static Evt saveAudit(Session s, String event, String pairedSuccessEvent, UserIdTracker tracker) throws Exception {
        EdgeDeviceAudit audit = new EdgeDeviceAudit();
        audit.event = event;
        audit.time = new EngageDateTime("20240102030405");
        EdgeDeviceAudit next = null;
        if (pairedSuccessEvent != null) {
            next = new EdgeDeviceAudit();
            next.event = pairedSuccessEvent;
            next.time = audit.time;
        }
        EvtBuilder b = Domain2AllegionEngage.toEvt(f.door, audit, next, DateTimeZone.forID(Domain2AllegionEngage.getTimeZone(f.door)));
        if (next != null) {
            b.credAndCredHolder(s.get(Cred.class, tracker.fromUserID(next.getAuditCodeAndData().data)));
            b.data(null);
        }
        f.dbFacade.saveEvt("", s, b);
        return b.getEvt();
    }

    @Test
    void lockAuditsBecomeEvents() throws Exception {
        UserIdTracker tracker = new UserIdTracker_FromUnid(1);
        tracker.open();
        String success = String.format("%08x", f.cardCred.getUnid()); // SUCCESS carries the 20-bit user id
        try (Session s = f.dbMgr.openSession()) {
            Evt granted = saveAudit(s, "05020000", success, tracker); // PASSAGE
            assertEquals(EvtCode.DOOR_ACCESS_GRANTED, granted.getEvtCode());
            assertEquals(f.cardCred.getUnid(), granted.getEvtCredRef().getUnid());
            assertEquals(new DateTime(2024, 1, 2, 3, 4, 5, DateTimeZone.forID("America/Chicago")).toDate(), granted.getHwTime());
            assertNotNull(granted.getUnid());

            Evt denied = saveAudit(s, "05080000", success, tracker); // ACCESS_DENIED_NOT_WITHIN_SCHEDULE
            assertEquals(EvtCode.DOOR_ACCESS_DENIED, denied.getEvtCode());
            assertEquals(EvtSubCode.ACCESS_DENIED_OUTSIDE_SCHED, denied.getEvtSubCode());
            assertEquals(f.cardCred.getUnid(), denied.getEvtCredRef().getUnid());

            Evt external = saveAudit(s, "09000011", null, tracker); // its id carries the data word
            assertEquals(EvtCode.EXTERNAL, external.getEvtCode());
            assertEquals("09000011", external.getExternalEvtCodeId());
            assertEquals("Data Parse Event Parse Successful", external.getExternalEvtCodeText());

            Evt battery = saveAudit(s, "010216a8", null, tracker); // BATTERY_LEVEL, 5800 mV
            assertEquals(EvtCode.BATTERY_LEVEL, battery.getEvtCode());
            assertEquals(DevAspect.BATTERY_LEVEL, battery.getDevAspect());
            assertEquals(0, new BigDecimal("5800").compareTo(battery.getRawValue()));
            assertEquals(0, new BigDecimal("5.8").compareTo(battery.getCookedValue()));
        }
    }

    @Test
    void doorDatabaseRequest() throws Exception {
        try (Session s = f.dbMgr.openSession()) {
            Door door = s.get(Door.class, f.door.getUnid());
            byte[] siteKey = f.dbFacade.loadEncryptionKey(s, door.getSite().getEncryptionKeyRef()).getBytes();
            UserIdTracker tracker = new UserIdTracker_FromUnid(1);
            tracker.open();
            DbRequest r = Domain2AllegionEngage.buildDbRequest(door, tracker, null, siteKey, null, null, s);

            // the credential without access is left out; schedule 1 is 24x7, 2 the weekdays 08:00-17:00
            Map<Integer, UserRecord> users = r.db.userRecords.add.stream().collect(Collectors.toMap(u -> u.userID, Function.identity()));
            assertEquals(2, users.size());
            assertEquals(List.of(2), users.get(f.cardCred.getUnid()).credentialSchedules);
            assertEquals(List.of(1), users.get(f.alwaysCred.getUnid()).credentialSchedules);
            assertEquals(2, r.db.schedules.size());
            assertEquals(8, r.db.schedules.get(1).startHour);
            assertEquals(540, r.db.schedules.get(1).length);

            // the card as the lock decrypts it: FC 12 and card 1234 in 26 bits, bits reversed within each byte
            byte[] card = AllegionEngageCredentialEncryptor.decrypt(Bytes.fromHexString(users.get(f.cardCred.getUnid()).primaryCredential), siteKey);
            assertFalse(users.get(f.cardCred.getUnid()).primaryCredential.equalsIgnoreCase(Bytes.toHexString(card)));
            assertEquals("60409600", Bytes.toHexString(AllegionEngageCredentialEncryptor.removeFFPadding(card)));

            // the repeating holiday in its remaining years, all day; the one whose repeats ended is left out
            List<String> expected = new ArrayList<>();
            for (int i = 0; i <= 3; i++) {
                expected.add(f.holiday.plusYears(i).toString().replace("-", "") + "000000");
            }
            assertEquals(expected, r.db.holidays.stream().map((Holiday h) -> h.startDateTime.time).collect(Collectors.toList()));

            assertEquals(5, r.config.relock);
            assertTrue(r.nextDbVersionTimestamp.matches("0x[0-9A-F]{16}"), r.nextDbVersionTimestamp);
        }
    }

    @Test
    void lockStatusBecomesDoorStates() {
        // a gateway's status of its locks
        EdgeDeviceStatus status = gson.fromJson("{\"edgeDevice\":[{\"linkId\":\"dev00001\",\"sensorStatus\":{\"doorOpen\":\"T\","
                + "\"locked\":\"F\",\"primaryBatteryStatus\":\"low\"},\"lockStatus\":{\"currentLockState\":\"frznSec\"}}]}",
                EdgeDeviceLockStatusResult.class).edgeDevice.get(0);
        assertEquals("dev00001", status.linkId);
        assertEquals(BatteryState.BATTERY_LOW, Domain2AllegionEngage.toBatteryState(status.sensorStatus.primaryBatteryStatus));
        assertEquals(DoorModeType.EMERGENCY_STATIC_STATE_LOCKED, Domain2AllegionEngage.toDoorModeType(status.lockStatus.currentLockState));
        assertTrue(status.sensorStatus.doorOpen);
        assertFalse(status.sensorStatus.locked);

        // an RC lock's own status, one object
        status = EdgeDeviceLockStatusResult.parse(gson, "{\"edgeDevice\":{\"lockStatus\":{\"currentLockState\":\"pass\"}}}").edgeDevice.get(0);
        assertEquals(DoorModeType.STATIC_STATE_UNLOCKED, Domain2AllegionEngage.toDoorModeType(status.lockStatus.currentLockState));
    }

    @Test
    void lockConfigLeavesOutWhatTheModelLacks() {
        String nde = gson.toJson(Domain2AllegionEngage.toConfig(f.door, null, null));
        assertTrue(nde.contains("\"wifiAlertEn\":"), nde);
        assertTrue(nde.contains("\"bprEn\":\"F\""), nde);
        assertTrue(nde.contains("\"relock\":5"), nde);
        f.door.setDevMod(DevMod.DOOR_ALLEGION_ENGAGE_RC);
        try {
            String rc = gson.toJson(Domain2AllegionEngage.toConfig(f.door, null, null));
            assertFalse(rc.contains("\"wifiAlertEn\""), rc);
            assertTrue(rc.contains("\"bprEn\":\"F\""), rc);
        } finally {
            f.door.setDevMod(DevMod.DOOR_ALLEGION_ENGAGE_NDE);
        }
    }
}
