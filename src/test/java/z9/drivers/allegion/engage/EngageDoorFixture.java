/*
 * Builds, once per name, an in-memory database holding the rows the driver tests need and loads
 * the entities they use. The SQL text is filled in with the site key's hex and two holiday dates
 * computed from today. It is written to a temporary file and loaded the way the daemon loads SQL.
 * After that, the door and two credentials are read in a short session. The inserted rows use
 * fixed unids 1 to 3, and the id sequence restarts at 1000, so rows the tests save later get ids
 * that cannot clash with them.
 */
package z9.drivers.allegion.engage;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.apache.logging.log4j.LogManager;
import org.hibernate.Session;

import z9.daemon.Z9Daemon;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.DbMgr;
import z9.om.cred.Cred;
import z9.om.dev.types.Door;
import z9.util.Bytes;

/**
 * An in-memory database with one ENGAGE door (NDE, Chicago time, 4.5 s strike) of a site with a 32-byte key; a
 * credential on a weekday access schedule, one with access at all times, one without access; a door-mode policy and a
 * holiday calendar.
 */
class EngageDoorFixture {
    static final byte[] SITE_KEY = new byte[32];
    static {
        // Each byte is i*7+1, so the key starts 01 08 0f and is the same on every run. The (byte)
        // cast wraps values above 127, such as 218 for the last byte.
        for (int i = 0; i < SITE_KEY.length; i++) {
            SITE_KEY[i] = (byte) (i * 7 + 1);
        }
    }

    /** as a user enters them; %1$s the site key, %2$s and %3$s the first dates of the two holidays */
    private static final String SQL = """
            INSERT INTO "Account" ("unid", "timeZone") VALUES (1, 'America/Chicago');
            INSERT INTO "EncryptionKey" ("unid", "bytes") VALUES (1, X'%1$s');
            INSERT INTO "Site" ("unid", "account_unid", "encryptionKeyUnid") VALUES (1, 1, 1);

            INSERT INTO "DataFormat" ("DTYPE", "unid", "maxBits") VALUES ('BinaryFormat', 1, 26);
            INSERT INTO "BinaryElement" ("DTYPE", "unid", "field", "startBit", "numBits") VALUES ('FieldBinaryElement', 1, 'FACILITY_CODE', 1, 8);
            INSERT INTO "BinaryElement" ("DTYPE", "unid", "field", "startBit", "numBits") VALUES ('FieldBinaryElement', 2, 'CRED_NUM', 9, 16);
            INSERT INTO "DataFormat_BinaryElement" ("BinaryFormat_unid", "elements_unid", "elements_ORDER") VALUES (1, 1, 0), (1, 2, 1);
            INSERT INTO "DataLayout" ("DTYPE", "unid", "enabled", "account_unid", "dataFormat_unid") VALUES ('BasicDataLayout', 1, TRUE, 1, 1);
            INSERT INTO "CredTemplate" ("unid", "anyDataLayout", "dataLayout_unid") VALUES (1, FALSE, 1);

            INSERT INTO "DevModConfig" ("DTYPE", "unid", "wifiAlertEnable", "beeperEnable") VALUES ('DOOR_ALLEGION_ENGAGE', 1, 'ENABLED', FALSE);
            INSERT INTO "DoorConfig" ("unid", "strikeTime", "devActionsDisabled", "ignoreParentEmergencyStaticStateLocked") VALUES (1, 4500, FALSE, FALSE);
            INSERT INTO "Dev" ("DTYPE", "unid", "devType", "devMod", "devPlatform", "enabled", "externalId", "account_unid", "site_unid", "devModConfig_unid", "doorConfig_unid")
                VALUES ('Door', 1, 'DOOR', 'DOOR_ALLEGION_ENGAGE_NDE', 'ALLEGION_ENGAGE', TRUE, '0123456789abcdef', 1, 1, 1, 1);

            -- 1: the weekday access schedule; 2: the door-mode policy's
            INSERT INTO "Sched" ("unid", "usesAccess", "account_unid") VALUES (1, TRUE, 1), (2, FALSE, 1);
            INSERT INTO "SchedElement" ("unid", "sched_unid", "start", "stop", "holidays") VALUES (1, 1, '08:00:00', '17:00:00', FALSE), (2, 2, '07:00:00', '18:00:00', FALSE);
            INSERT INTO "SchedElement_schedDays" ("SchedElement_unid", "schedDays")
                VALUES (1, 'MON'), (1, 'TUES'), (1, 'WED'), (1, 'THUR'), (1, 'FRI'), (2, 'MON'), (2, 'TUES'), (2, 'WED'), (2, 'THUR'), (2, 'FRI');
            INSERT INTO "TemplatedPolicy" ("DTYPE", "unid", "sched_unid", "doorModeType") VALUES ('ScheduledDoorModePolicy', 1, 2, 'STATIC_STATE_UNLOCKED');
            INSERT INTO "Dev_TemplatedPolicy" ("Door_unid", "templatedPolicies_unid") VALUES (1, 1);

            -- the second holiday's last repeat was two years ago
            INSERT INTO "HolCal" ("unid", "account_unid") VALUES (1, 1);
            INSERT INTO "Hol" ("unid", "holCal_unid", "holDate", "repeat", "numYearsRepeat", "allHolTypes")
                VALUES (1, 1, DATE '%2$s', TRUE, 5, FALSE), (2, 1, DATE '%3$s', TRUE, 1, FALSE);

            -- 1: facility code 12, card 1234, on the weekday schedule; 2: card 99 at all times; 3: card 7 without access
            INSERT INTO "Cred" ("unid", "account_unid", "credTemplate_unid", "credNum", "facilityCode", "allowDoorPrivs")
                VALUES (1, 1, 1, 1234, 12, TRUE), (2, 1, 1, 99, 12, TRUE), (3, 1, 1, 7, 12, TRUE);
            INSERT INTO "DoorAccessPriv" ("unid", "cred_unid", "door_unid", "sched_unid") VALUES (1, 1, 1, 1), (2, 2, 1, NULL);

            ALTER SEQUENCE "hibernate_sequence" RESTART WITH 1000;
            """;

    final DbMgr dbMgr;
    final DbFacade dbFacade;
    final Door door;
    /** facility code 12, card 1234, in 26-bit Wiegand; on the weekday schedule 08:00-17:00 */
    final Cred cardCred;
    /**
     * The privilege for card 99 has no schedule; the driver sends it as schedule 1, the 24x7 one.
     */
    final Cred alwaysCred;
    /** the next date (in about a month) of a holiday that first fell two years before it and repeats for 5 years */
    final LocalDate holiday;

    EngageDoorFixture(String name) {
        Z9DaemonGlobals globals = new Z9DaemonGlobals();
        // The name keeps each fixture's database apart. It is set on the globals because the
        // facade is built from them.
        dbMgr = globals.dbMgr = DbMgr.inMemory(name);
        dbFacade = new DbFacade(LogManager.getLogger(EngageDoorFixture.class), globals);
        LocalDate d = LocalDate.now().plusDays(30);
        // A date of 29 February moves to 1 March, because plusYears and minusYears put 29 February
        // on the 28th in other years, which would break the yearly repeats.
        holiday = d.getMonthValue() == 2 && d.getDayOfMonth() == 29 ? d.plusDays(1) : d;
        try {
            // loadSql takes a File, so the formatted SQL goes to a temporary file, which is
            // deleted when the JVM exits.
            File sql = File.createTempFile(name, ".sql");
            sql.deleteOnExit();
            // The second holiday starts one day after the first holiday's date, three years back,
            // and repeats once.
            Files.writeString(sql.toPath(), SQL.formatted(Bytes.toHexString(SITE_KEY), holiday.minusYears(2), holiday.plusDays(1).minusYears(3)));
            Z9Daemon.loadSql(dbMgr, sql);
        } catch (Exception e) {
            // Any failure here aborts construction, which fails the test class that holds the
            // fixture.
            throw new IllegalStateException(e);
        }
        try (Session s = dbMgr.openSession()) {
            // The rows are fetched by the unids the SQL inserted. The session closes right after,
            // so tests fetch again whatever they need to navigate.
            door = s.get(Door.class, 1);
            cardCred = s.get(Cred.class, 1);
            alwaysCred = s.get(Cred.class, 2);
        }
    }
}
