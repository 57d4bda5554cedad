package z9.drivers.allegion.engage;

import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.hibernate.Session;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.DbMgr;
import z9.drivers.allegion.engage.om.AllegionEngageDoorDevModConfig;
import z9.drivers.allegion.engage.om.AllegionEngageWifiAlertEnable;
import z9.om.Account;
import z9.om.Site;
import z9.om.cred.AllowedPrivTypes;
import z9.om.cred.CardPin;
import z9.om.cred.CardPinTemplate;
import z9.om.cred.Cred;
import z9.om.cred.CredTemplate;
import z9.om.cred.dataformat.DataFormatField;
import z9.om.cred.dataformat.binary.BinaryFormat;
import z9.om.cred.dataformat.binary.FieldBinaryElement;
import z9.om.cred.datalayout.basic.BasicDataLayout;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorModeType;
import z9.om.policy.templated.ScheduledDoorModePolicy;
import z9.om.sched.Hol;
import z9.om.sched.HolCal;
import z9.om.sched.Sched;
import z9.om.sched.SchedDay;
import z9.om.sched.SchedElement;

/**
 * An in-memory database with one ENGAGE door (NDE, Chicago time, 4.5 s strike) of a site with a 32-byte key; a
 * credential on a weekday access schedule, one with access at all times, one without access; a door-mode policy and a
 * holiday calendar.
 */
class EngageDoorFixture {
    static final byte[] SITE_KEY = new byte[32];
    static {
        for (int i = 0; i < SITE_KEY.length; i++) {
            SITE_KEY[i] = (byte) (i * 7 + 1);
        }
    }

    final DbMgr dbMgr;
    final DbFacade dbFacade;
    final Door door = new Door();
    /** facility code 12, card 1234, in 26-bit Wiegand; on the weekday schedule 08:00-17:00 */
    final Cred cardCred;
    final Cred alwaysCred;
    /** the next date (in about a month) of a holiday that first fell two years before it and repeats for 5 years */
    final LocalDate holiday;

    EngageDoorFixture(String name) {
        Z9DaemonGlobals globals = new Z9DaemonGlobals();
        dbMgr = globals.dbMgr = DbMgr.inMemory(name);
        dbFacade = new DbFacade(LogManager.getLogger(EngageDoorFixture.class), globals);
        LocalDate d = LocalDate.now().plusDays(30);
        holiday = d.getMonthValue() == 2 && d.getDayOfMonth() == 29 ? d.plusDays(1) : d;

        Session s = dbMgr.openSession();
        s.beginTransaction();
        Account account = save(s, new Account());
        account.setTimeZone("America/Chicago");
        EncryptionKey key = new EncryptionKey();
        key.setBytes(SITE_KEY);
        Site site = new Site();
        site.setEncryptionKeyRef(new EncryptionKeyRef(save(s, key)));

        BinaryFormat wiegand26 = new BinaryFormat();
        wiegand26.setMaxBits(26);
        wiegand26.getElements().add(new FieldBinaryElement(DataFormatField.FACILITY_CODE, 1, 8, null));
        wiegand26.getElements().add(new FieldBinaryElement(DataFormatField.CRED_NUM, 9, 16, null));
        BasicDataLayout layout = new BasicDataLayout();
        layout.setAccount(account);
        layout.setDataFormat(save(s, wiegand26));
        CredTemplate template = save(s, new CredTemplate());
        template.setCardPinTemplate(new CardPinTemplate(false, save(s, layout)));

        AllegionEngageDoorDevModConfig devModConfig = new AllegionEngageDoorDevModConfig();
        devModConfig.setWifiAlertEnable(AllegionEngageWifiAlertEnable.ENABLED);
        devModConfig.setBeeperEnable(false);
        door.setDevModConfig(save(s, devModConfig));
        door.setDevPlatform(DevPlatform.ALLEGION_ENGAGE);
        door.setDevMod(DevMod.DOOR_ALLEGION_ENGAGE_NDE);
        door.setExternalId("0123456789abcdef");
        door.setAccount(account);
        door.setSite(save(s, site));
        door.getDoorConfig().setStrikeTime(4500);
        Sched weekdays = sched(s, account, true, "08:00:00", "17:00:00");
        ScheduledDoorModePolicy policy = new ScheduledDoorModePolicy();
        policy.setSched(sched(s, account, false, "07:00:00", "18:00:00"));
        policy.setDoorModeType(DoorModeType.STATIC_STATE_UNLOCKED);
        door.getTemplatedPolicies().add(save(s, policy));
        save(s, door);

        HolCal holCal = new HolCal();
        holCal.setAccount(account);
        hol(holCal, holiday.minusYears(2), 5);
        hol(holCal, holiday.plusDays(1).minusYears(3), 1); // its last repeat was two years ago
        save(s, holCal);

        cardCred = cred(account, template, 1234);
        new DoorAccessPriv(cardCred, door, weekdays);
        alwaysCred = cred(account, template, 99);
        new DoorAccessPriv(alwaysCred, door, null);
        for (Cred c : List.of(cardCred, alwaysCred, cred(account, template, 7))) {
            s.save(c);
        }
        s.getTransaction().commit();
        s.close();
    }

    private static <T> T save(Session s, T o) {
        s.save(o);
        return o;
    }

    private static Sched sched(Session s, Account account, boolean access, String start, String stop) {
        Sched sched = new Sched();
        sched.setAccount(account);
        sched.getUses().setAccess(access);
        sched.addElement(new SchedElement(Time.valueOf(start), Time.valueOf(stop), EnumSet.range(SchedDay.MON, SchedDay.FRI)));
        return save(s, sched);
    }

    private static void hol(HolCal holCal, LocalDate first, int numYearsRepeat) {
        Hol hol = holCal.addHol(new Hol());
        hol.setDate(Date.valueOf(first));
        hol.setRepeat(true);
        hol.setNumYearsRepeat(numYearsRepeat);
    }

    private static Cred cred(Account account, CredTemplate template, int credNum) {
        Cred cred = new Cred();
        cred.setAccount(account);
        cred.setCredTemplate(template);
        cred.setCardPin(new CardPin(BigInteger.valueOf(credNum), 12, null, null));
        cred.setAllowedPrivTypes(new AllowedPrivTypes(true));
        return cred;
    }
}
