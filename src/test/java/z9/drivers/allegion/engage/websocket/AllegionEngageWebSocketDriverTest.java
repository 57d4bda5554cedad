/*
 * Runs the whole daemon from the sample config and SQL data on an in-memory database, and plays a
 * gateway or RC lock through TestGateway. The WebSocket driver listens on a free port, polls
 * status every second, and writes its keystore and root CA to a temp folder. Each test scripts
 * replies keyed by "METHOD path", connects with a password from newCredentials, then waits either
 * on database state (comm states, aspect data, events, policies) or on requests the gateway
 * received. Every test shares one daemon and database, so rows and constraints a test changes are
 * put back in finally blocks. Most tests end with close(), which waits for a new
 * CONTROLLER_OFFLINE event, so the next test starts with the gateway offline.
 */
package z9.drivers.allegion.engage.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.math.BigInteger;
import java.io.FileReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import z9.config.Z9DaemonConfig;
import z9.daemon.Z9Daemon;
import z9.db.DbChange;
import z9.db.DbChangeOp;
import z9.db.DbMgr;
import z9.drivers.DoorOfflineException;
import z9.drivers.access.dataformat.BitBuffer;
import z9.drivers.allegion.engage.AllegionEngageCredentialEncryptor;
import z9.om.cred.Cred;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.BatteryState;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.TamperState;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorModeType;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtSubCode;
import z9.om.policy.Policy;
import z9.om.policy.PolicyTemplateType;

/**
 * The WebSocket server and the gateway and RC connections, through the driver as the launcher starts it (the sample
 * config and data, on an in-memory database, over TLS), with a {@link TestGateway} as the device.
 */
class AllegionEngageWebSocketDriverTest {
    /**
     * The site key used for the proof in newCredentials and to encrypt card reports; a copy with
     * one bit flipped is refused.
     */
    static final byte[] SITE_KEY = HexFormat.of().parseHex("6c1f3e2a9b8d47f0a5e3c2b1d0f9e8a75b4c3d2e1f0a9b8c7d6e5f4a3b2c1d0e");
    /**
     * The gateway's serial. The driver records only its last 16 hex digits, "3F2A9C1B7D4E8F60", as
     * the gateway's SERIAL_NUMBER.
     */
    static final String GATEWAY_SN = "00000000000000003F2A9C1B7D4E8F60";
    /**
     * Unids of sample rows: the lock linked through the gateway is door 5, and the RC lock's door
     * 6 has the integration (2) as its physical parent.
     */
    static final int GATEWAY = 3, INTEGRATION = 2, DOOR = 5, RC_DOOR = 6;
    /**
     * One connected lock, linkId dev00001. Tests vary it by text replacement, such as High to Low
     * and 6.1 to 4.8.
     */
    static final String LINK_LIST = "{\"linkList\":[{\"linkId\":\"dev00001\",\"deviceId\":\"A1B2C3D4E5F60718\","
            + "\"linkCommStatus\":\"connected\",\"signalQuality\":\"High\",\"battV\":{\"main\":\"6.1\"}}]}";
    /**
     * Lock status with %s as the linkId: secure, locked, door closed.
     */
    static final String LOCK_STATUS = "{\"edgeDevice\":[{\"linkId\":\"%s\",\"lockStatus\":{\"currentLockState\":\"sec\"},"
            + "\"sensorStatus\":{\"doorOpen\":\"F\",\"locked\":\"T\"}}]}";

    /** a database that refuses to store an exit request (the rows it holds are not checked) */
    static final String REFUSE_EXIT_REQUESTED =
            "ALTER TABLE \"Evt\" ADD CONSTRAINT \"refused\" CHECK (\"evtCode\" <> 'EXIT_REQUESTED') NOCHECK";

    static Z9Daemon daemon;
    static HttpClient http;
    static String baseUri;

    @BeforeAll
    static void start(@TempDir File keys) throws Exception {
        JsonObject json;
        try (Reader reader = new FileReader("config/z9daemon.json")) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        int port;
        // Port 0 lets the OS pick a free port for the driver; the socket is closed before the
        // daemon binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        JsonObject ws = json.getAsJsonObject("allegionEngageWebSocketDriverConfig");
        ws.addProperty("port", port);
        // A one-second poll lets the poll-driven tests see new states well inside await's
        // 20-second limit.
        ws.addProperty("statusPollIntervalSeconds", 1);
        // The keystore and the root CA both go to the JUnit temp folder, so each run starts from
        // new keys.
        ws.addProperty("keystorePath", new File(keys, "ws.jks").getPath());
        json.getAsJsonObject("allegionEngageWebServicePublisherConfig").addProperty("rootCaDerFolder", keys.getPath());
        Z9DaemonConfig config = new Gson().fromJson(json, Z9DaemonConfig.class);
        DbMgr dbMgr = DbMgr.inMemory("AllegionEngageWebSocketDriverTest");
        // Loads the sample rows that the unid constants above refer to.
        Z9Daemon.loadSql(dbMgr, new File("config/z9data.sql"));
        daemon = new Z9Daemon();
        daemon.start(config, dbMgr);
        // rootca.der is read only after daemon.start, which is the point where it is found in the
        // temp folder; the client trusts that CA.
        http = TestGateway.client(Files.readAllBytes(new File(keys, "rootca.der").toPath()));
        baseUri = "https://localhost:" + port;
    }

    @AfterAll
    static void stop() {
        daemon.stop();
    }

    @Test
    void newCredentialsIssuesAPasswordForAProofMadeWithTheSiteKeyOnly() throws Exception {
        // A proof made with the site key gets a password that decodes to 32 bytes.
        HttpResponse<String> issued = new TestGateway(http, baseUri, GATEWAY_SN).newCredentials(SITE_KEY);
        assertEquals(200, issued.statusCode());
        assertEquals(32, Base64.getDecoder().decode(issued.body()).length);

        byte[] otherKey = SITE_KEY.clone();
        // Flips the lowest bit of the first byte: a key differing in one bit gets 415, and a
        // serial with no matching gateway gets 403.
        otherKey[0] ^= 1;
        assertEquals(415, new TestGateway(http, baseUri, GATEWAY_SN).newCredentials(otherKey).statusCode());
        assertEquals(403, new TestGateway(http, baseUri, "0000000000000000FFFFFFFFFFFFFFFF").newCredentials(SITE_KEY).statusCode());
    }

    @Test
    void healthCheckAnswers200() throws Exception {
        assertEquals(200, http.send(HttpRequest.newBuilder(URI.create(baseUri + "/engage/health-check")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void gatewayIsSubscribedReadAndSetThenOfflineWhenItDisconnects() throws Exception {
        TestGateway gw = gateway();
        String password = gw.newCredentials(SITE_KEY).body();
        gw.connect(TestGateway.GATEWAY, password);

        // The first message is subscription 1 with two entries.
        JsonObject subscription = gw.awaitMessage();
        assertEquals(1, subscription.get("subscriptionId").getAsInt());
        assertEquals(2, subscription.getAsJsonArray("subscription").size());
        JsonObject config = JsonParser.parseString(gw.awaitRequest("PUT /gateway/config").get("messageBody").getAsString())
                .getAsJsonObject().getAsJsonObject("gatewayConfig").getAsJsonObject("genGatewayConfig");
        // rtcTime is read as New York local time and must be within a minute of now. So the driver
        // sets the clock from its own time, not from the 20240101000000 the gateway reports.
        long clock = DateTimeFormat.forPattern("yyyyMMddHHmmss").withZone(DateTimeZone.forID("America/New_York"))
                .parseMillis(config.get("rtcTime").getAsString());
        assertTrue(Math.abs(clock - System.currentTimeMillis()) < 60_000, config.toString());
        gw.awaitRequest("GET /edgeDevices/linkList");
        await("the linked door online", () -> commState(DOOR) == CommState.ONLINE);
        assertEquals(CommState.ONLINE, commState(GATEWAY));
        // Version and MAC come from the deviceInfo reply's fwVer, hardware version from its
        // gatewayParameters.
        assertEquals("01.52.10", data(GATEWAY, DevAspect.SOFTWARE_VERSION));
        assertEquals("00:11:22:33:44:55", data(GATEWAY, DevAspect.MAC_ADDRESS));
        assertEquals("B", data(GATEWAY, DevAspect.HARDWARE_VERSION));
        assertEquals("3F2A9C1B7D4E8F60", data(GATEWAY, DevAspect.SERIAL_NUMBER));
        inSession(s -> {
            Door door = s.get(Door.class, DOOR);
            assertEquals(GATEWAY, door.getPhysicalParent().getUnid());
            assertFalse(door.getDoorConfig().getDevActionsDisabled());
            return null;
        });

        gw.close();
        await("the gateway and its door offline",
                () -> commState(GATEWAY) == CommState.OFFLINE && commState(DOOR) == CommState.OFFLINE);
        // the password was used up: the connection is closed unsubscribed
        TestGateway again = new TestGateway(http, baseUri, GATEWAY_SN).connect(TestGateway.GATEWAY, password);
        // No subscription message arrives before the 1008 close.
        assertEquals("1008 Invalid credentials", again.closed.get(10, TimeUnit.SECONDS));
        assertTrue(again.messages.isEmpty());
    }

    @Test
    void gatewayReconnectingWithNewCredentialsClosesItsPreviousConnection() throws Exception {
        TestGateway first = connect(gateway());
        // The second connection, with new credentials, makes the server close the first, and the
        // gateway stays ONLINE.
        TestGateway second = connect(gateway());
        assertNotNull(first.closed.get(10, TimeUnit.SECONDS));
        assertEquals(CommState.ONLINE, commState(GATEWAY));
        close(second);
    }

    @Test
    void rcLockConnectsWithTheEdgeDeviceSubprotocolAndItsDoorGoesOnlineThenOffline() throws Exception {
        // The RC's own lock is dev00000. Its params reply carries the firmware version that the RC
        // door takes as its software version.
        TestGateway rc = new TestGateway(http, baseUri, "00000000000000005E6F7A8B9C0D1E2F")
                .reply("GET /edgeDevices/dev00000/params", "200", "{\"edgeDevice\":{\"linkId\":\"dev00000\",\"config\":"
                        + "{\"fwVer\":{\"main\":\"02.10.04\"},\"lockPrmtrs\":{\"lckSn\":\"RC15-0042\"}}}}")
                .reply("GET /edgeDevices/dev00000/lockStatus", "200", String.format(LOCK_STATUS, "dev00000"));
        rc.connect(TestGateway.RC, rc.newCredentials(SITE_KEY).body());
        assertNotNull(rc.awaitMessage());
        rc.awaitRequest("GET /edgeDevices/dev00000/lockStatus");
        await("the RC door online", () -> commState(RC_DOOR) == CommState.ONLINE);
        await("the RC's version", () -> "02.10.04".equals(data(RC_DOOR, DevAspect.SOFTWARE_VERSION)));
        assertEquals(INTEGRATION, (int) inSession(s -> s.get(Door.class, RC_DOOR).getPhysicalParent().getUnid()));

        rc.close();
        await("the RC door offline", () -> commState(RC_DOOR) == CommState.OFFLINE);
    }

    @Test
    void gatewayWithoutAnEnabledControllerIsClosedAndTheRejectionSaved() throws Exception {
        // This serial still gets credentials, unlike the one refused with 403 above. Only the
        // WebSocket connection is closed, with code 1000 and the reason shown, and one
        // UNKNOWN_CONTROLLER_REJECTED event is saved keyed by the serial.
        TestGateway retired = new TestGateway(http, baseUri, "00000000000000000BADC0DE0BADC0DE");
        retired.connect(TestGateway.GATEWAY, retired.newCredentials(SITE_KEY).body());
        assertEquals("1000 Unknown Gateway: no matching controller in database", retired.closed.get(10, TimeUnit.SECONDS));
        await("the rejection saved", () -> inSession(s -> s.createCriteria(Evt.class)
                .add(Restrictions.eq("evtCode", EvtCode.UNKNOWN_CONTROLLER_REJECTED))
                .add(Restrictions.eq("evtDevRef.devExternalId", "00000000000000000BADC0DE0BADC0DE")).list().size() == 1));
    }

    @Test
    void statusPollReportsEachDoorsStates() throws Exception {
        TestGateway gw = connect(gateway());
        // Signal Low becomes a cooked value of 33.0 and the main battery 4.8. Lock state "pass"
        // becomes STATIC_STATE_UNLOCKED, and doorOpen T with locked T shows the door as open and
        // forced, but not unlocked. tamperOpen T gives TAMPER and "low" gives BATTERY_LOW.
        gw.reply("GET /edgeDevices/linkList", "200", LINK_LIST.replace("High", "Low").replace("6.1", "4.8"))
                .reply("GET /edgeDevices/lockStatus", "200", "{\"edgeDevice\":[{\"linkId\":\"dev00001\",\"lockStatus\":"
                        + "{\"currentLockState\":\"pass\"},\"sensorStatus\":{\"doorOpen\":\"T\",\"locked\":\"T\","
                        + "\"tamperOpen\":\"T\",\"primaryBatteryStatus\":\"low\"}}]}");
        // Waits on one state from the changed replies, then reads the others.
        await("the polled states", () -> state(DOOR, DevAspect.DOOR_FORCED).getActivityState() == ActivityState.ACTIVE);
        DevAspectState primary = state(DOOR, DevAspect.PRIMARY);
        assertEquals(CommState.ONLINE, primary.getCommState());
        assertEquals(DoorModeType.STATIC_STATE_UNLOCKED, primary.getDoorModeType());
        assertEquals(TamperState.TAMPER, primary.getTamperState());
        assertEquals(BatteryState.BATTERY_LOW, primary.getBatteryState());
        assertEquals(ActivityState.ACTIVE, state(DOOR, DevAspect.DOOR_OPEN).getActivityState());
        assertEquals(ActivityState.INACTIVE, state(DOOR, DevAspect.DOOR_UNLOCKED).getActivityState());
        assertEquals(4.8, state(DOOR, DevAspect.BATTERY_LEVEL).getCookedValue());
        assertEquals(33.0, state(DOOR, DevAspect.SIGNAL_QUALITY).getCookedValue());

        // A lock reported as disconnected takes its door offline while the gateway itself stays
        // online.
        gw.reply("GET /edgeDevices/linkList", "200", LINK_LIST.replace("\"connected", "\"disconnected"));
        await("the door offline while its gateway is online", () -> commState(DOOR) == CommState.OFFLINE);
        assertEquals(CommState.ONLINE, commState(GATEWAY));
        close(gw);
    }

    @Test
    void auditsAreSavedAsEventsWithTheirCredentialsAndAcknowledged() throws Exception {
        TestGateway gw = connect(gateway().reply("DELETE /edgeDevices/dev00001/audits", "200", ""));
        // Times are lock-local, one and a half minutes apart in the past. The two card reports
        // carry the same times as the audits, for card 12345 at facility 100, the sample
        // credential with unid 1.
        String t1 = lockTime(-60), t2 = lockTime(-30);
        gw.event("Audit", audits("{\"event\":\"05020000\",\"time\":\"" + t1 + "\"},{\"event\":\"00000000\",\"time\":\"" + t1
                + "\"},{\"event\":\"05080000\",\"time\":\"" + t2 + "\"}", card(100, 12345, t1), card(100, 12345, t2)));
        // The upload is acknowledged by the driver's DELETE of the lock's audits.
        gw.awaitRequest("DELETE /edgeDevices/dev00001/audits");
        await("granted and denied", () -> evts(EvtCode.DOOR_ACCESS_GRANTED, 1) == 1 && evts(EvtCode.DOOR_ACCESS_DENIED, 1) == 1);
        assertEquals(EvtSubCode.ACCESS_DENIED_OUTSIDE_SCHED, inSession(s -> ((Evt) s.createCriteria(Evt.class)
                .add(Restrictions.eq("evtCode", EvtCode.DOOR_ACCESS_DENIED)).add(Restrictions.eq("evtCredRef.credUnid", 1))
                .uniqueResult()).getEvtSubCode()));
        close(gw);
    }

    @Test
    void auditOfAnUnknownCredentialIsSavedAsDeniedWithTheCardRead() throws Exception {
        TestGateway gw = connect(gateway().reply("DELETE /edgeDevices/dev00001/audits", "200", ""));
        String t = lockTime(-10);
        // Card 999 is in no credential row, so the denial keeps the card number and facility read
        // but no credential unid.
        gw.event("Audit", audits("{\"event\":\"050b0000\",\"time\":\"" + t + "\"}", card(100, 999, t)));
        await("the denial", () -> inSession(s -> s.createCriteria(Evt.class)
                .add(Restrictions.eq("evtCode", EvtCode.DOOR_ACCESS_DENIED))
                .add(Restrictions.eq("evtSubCode", EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM))
                .add(Restrictions.eq("evtCredRef.credNum", BigInteger.valueOf(999)))
                .add(Restrictions.eq("evtCredRef.facilityCode", 100)).add(Restrictions.isNull("evtCredRef.credUnid")).list().size() == 1));
        close(gw);
    }

    @Test
    void auditsOfAnUploadThatFailedToCommitAreSavedWhenTheGatewaySendsThemAgain() throws Exception {
        TestGateway gw = connect(gateway().reply("DELETE /edgeDevices/dev00001/audits", "200", ""));
        String upload = audits("{\"event\":\"070b0000\",\"time\":\"" + lockTime(-20) + "\"},{\"event\":\"07040000\",\"time\":\""
                + lockTime(-19) + "\"}");
        // With the constraint in place, saving the first upload's EXIT_REQUESTED fails, so that
        // upload is not acknowledged, while the next upload is.
        sql(REFUSE_EXIT_REQUESTED);
        try {
            gw.event("Audit", upload);
            gw.event("Audit", audits("{\"event\":\"07070000\",\"time\":\"" + lockTime(-15) + "\"}"));
            await("the next upload acknowledged", () -> acks(gw) == 1);
        } finally {
            sql("ALTER TABLE \"Evt\" DROP CONSTRAINT \"refused\"");
        }
        // Sending the failed upload again once the constraint is gone saves each of its two events
        // exactly once, and brings acknowledgements to 2.
        gw.event("Audit", upload);
        await("the upload sent again saved", () -> evts(EvtCode.IPB_PRESSED, null) == 1 && evts(EvtCode.EXIT_REQUESTED, null) == 1);
        assertEquals(2, acks(gw));
        close(gw);
    }

    @Test
    void auditHeldFromAnAcknowledgedUploadOutlivesAFailedUpload() throws Exception {
        TestGateway gw = connect(gateway().reply("DELETE /edgeDevices/dev00001/audits", "200", ""));
        sql(REFUSE_EXIT_REQUESTED);
        try {
            gw.event("Audit", audits("{\"event\":\"050d0000\",\"time\":\"" + lockTime(-20) + "\"}")); // held for its SUCCESS
            gw.event("Audit", audits("{\"event\":\"07040000\",\"time\":\"" + lockTime(-10) + "\"}")); // fails
            gw.event("Audit", audits("{\"event\":\"07070000\",\"time\":\"" + lockTime(-5) + "\"}"));
            // Two acknowledgements: the first and last uploads, not the one that failed.
            await("the first and last uploads acknowledged", () -> acks(gw) == 2);
        } finally {
            sql("ALTER TABLE \"Evt\" DROP CONSTRAINT \"refused\"");
        }
        // The audit held from the first, acknowledged upload is still saved after the failed
        // upload, once the constraint is dropped.
        await("the held audit saved", () -> inSession(s -> s.createCriteria(Evt.class)
                .add(Restrictions.eq("evtSubCode", EvtSubCode.ACCESS_DENIED_DOOR_MODE_EMERGENCY_STATIC_LOCKED)).list().size() == 1));
        close(gw);
    }

    @Test
    void userDatabaseIsPushedFollowedConfiguredAndPushedAgainOnChanges() throws Exception {
        // The database PUT is accepted with 202 and its download reports completed. After that,
        // the door's config is pushed once.
        TestGateway gw = connect(gateway().reply("PUT /edgeDevices/dev00001/database", "202", "")
                .reply("GET /edgeDevices/dev00001/dbDownloadStatus", "200", "{\"downloadStatus\":{\"status\":\"completed\","
                        + "\"downloadPercentComplete\":100,\"processPercentComplete\":100}}"));
        gw.awaitRequest("PUT /edgeDevices/dev00001/database");
        gw.awaitRequest("GET /edgeDevices/dev00001/dbDownloadStatus");
        await("the door's config pushed", () -> doorConfigs(gw) == 1);

        // Direct SQL bypasses the daemon, so dbChanged is needed to make it push the database
        // again. The number is put back in the finally block for later tests.
        sql("UPDATE \"Cred\" SET \"credNum\" = 54321 WHERE \"unid\" = 1");
        try {
            daemon.dbChanged(List.of(new DbChange(Cred.class, 1, DbChangeOp.UPDATE)));
            await("the database pushed again", () -> gw.bodies("PUT /edgeDevices/dev00001/database").size() == 2);
        } finally {
            sql("UPDATE \"Cred\" SET \"credNum\" = 12345 WHERE \"unid\" = 1");
        }
        List<JsonObject> users = gw.bodies("PUT /edgeDevices/dev00001/database").stream().map(b -> JsonParser.parseString(b)
                .getAsJsonObject().getAsJsonObject("db").getAsJsonObject("usrRcrd").getAsJsonArray("add").get(0).getAsJsonObject()).toList();
        // The credential keeps its lock user id across pushes while its primary credential
        // changes.
        assertEquals(users.get(0).get("usrID"), users.get(1).get("usrID"));
        assertNotEquals(users.get(0).get("primeCr"), users.get(1).get("primeCr"), "the card's new number");
        // A change to the door row makes the driver push the door's config again.
        daemon.dbChanged(List.of(new DbChange(Door.class, DOOR, DbChangeOp.UPDATE)));
        await("the door's config pushed again", () -> doorConfigs(gw) >= 2);
        close(gw);
    }

    @Test
    void statusPollGoesOnWhileMoreDoorsLoadTheirDatabasesThanTheDriverHasThreads() throws Exception {
        TestGateway gw = gateway();
        StringBuilder links = new StringBuilder();
        for (int i = 1; i <= 5; i++) { // five doors, one more than the driver's executor threads
            // Door 1 is the sample door; the others get ids such as A1B2C3D4E5F60702 for i = 2.
            String deviceId = i == 1 ? "A1B2C3D4E5F60718" : "A1B2C3D4E5F6070" + i;
            if (i > 1) {
                // Each added door and its config share unid 20 + i, from 22 to 25. Its external id
                // is the lowercased device id.
                sql("INSERT INTO \"DoorConfig\" (\"unid\", \"devActionsDisabled\", \"ignoreParentEmergencyStaticStateLocked\") VALUES ("
                        + (20 + i) + ", FALSE, FALSE)");
                sql("INSERT INTO \"Dev\" (\"DTYPE\", \"unid\", \"name\", \"devType\", \"devMod\", \"devPlatform\", \"enabled\", "
                        + "\"externalId\", \"physicalParent_unid\", \"site_unid\", \"account_unid\", \"doorConfig_unid\") VALUES ('Door', "
                        + (20 + i) + ", 'Door " + i + "', 'DOOR', 'DOOR_ALLEGION_ENGAGE_NDE_NDEB', 'ALLEGION_ENGAGE', TRUE, '"
                        + deviceId.toLowerCase() + "', 2, 1, 1, " + (20 + i) + ")");
            }
            links.append(i == 1 ? "" : ",").append("{\"linkId\":\"dev0000").append(i).append("\",\"deviceId\":\"").append(deviceId)
                    .append("\",\"linkCommStatus\":\"connected\"}");
            // Each download stays inProgress at 10%, so every door keeps loading until the replies
            // are changed below.
            gw.reply("PUT /edgeDevices/dev0000" + i + "/database", "202", "").reply("PUT /edgeDevices/dev0000" + i + "/config", "200", "")
                    .reply("GET /edgeDevices/dev0000" + i + "/dbDownloadStatus", "200", "{\"downloadStatus\":{\"status\":\"inProgress\","
                            + "\"downloadPercentComplete\":10,\"processPercentComplete\":0}}");
        }
        connect(gw.reply("GET /edgeDevices/linkList", "200", "{\"linkList\":[" + links + "]}"));
        gw.awaitRequest("PUT /edgeDevices/dev00005/database");
        // Counted after the fifth database PUT, so the await needs at least three more status
        // polls while all five loads are in progress.
        int polls = gw.bodies("GET /edgeDevices/lockStatus").size();
        await("the status polled while the databases load", () -> gw.bodies("GET /edgeDevices/lockStatus").size() > polls + 2);
        for (int i = 1; i <= 5; i++) {
            gw.reply("GET /edgeDevices/dev0000" + i + "/dbDownloadStatus", "200", "{\"downloadStatus\":{\"status\":\"completed\","
                    + "\"downloadPercentComplete\":100,\"processPercentComplete\":100}}");
        }
        // Each door gets a config with more than one field, which is sent after its database has
        // loaded.
        await("each door's database loaded", () -> IntStream.rangeClosed(1, 5).allMatch(i -> gw.bodies(
                "PUT /edgeDevices/dev0000" + i + "/config").stream().anyMatch(b -> JsonParser.parseString(b).getAsJsonObject()
                        .getAsJsonObject("config").size() > 1)));
        close(gw);
    }

    @Test
    void doorActionsReachTheLock() throws Exception {
        TestGateway gw = connect(gateway().reply("PUT /edgeDevices/dev00001/lockControl", "200", "")
                .reply("PUT /edgeDevices/dev00001/database", "503", ""));
        daemon.devAction(DevActionType.DOOR_MOMENTARY_UNLOCK, DOOR, null);
        assertEquals("momentaryUnlock", nextLockState(gw.awaitRequest("PUT /edgeDevices/dev00001/lockControl")));

        gw.awaitRequest("PUT /edgeDevices/dev00001/database");
        int pushes = gw.bodies("PUT /edgeDevices/dev00001/database").size();
        // DOOR_RESYNC pushes the door's database once more, and CONTROLLER_RESYNC on the gateway
        // pushes its door again.
        daemon.devAction(DevActionType.DOOR_RESYNC, DOOR, null);
        await("the door's database pushed", () -> gw.bodies("PUT /edgeDevices/dev00001/database").size() == pushes + 1);
        daemon.devAction(DevActionType.CONTROLLER_RESYNC, GATEWAY, null);
        await("the gateway's doors pushed", () -> gw.bodies("PUT /edgeDevices/dev00001/database").size() == pushes + 2);

        // Firmware 1 on the door goes to the lock's config as fwurl and is kept as one
        // SOFTWARE_UPDATE_ASAP policy. Firmware 2 on the gateway goes to the gateway config.
        daemon.devAction(DevActionType.SOFTWARE_UPDATE, DOOR, 1);
        await("the lock's firmware URL", () -> gw.bodies("PUT /edgeDevices/dev00001/config").stream()
                .anyMatch(b -> b.contains("\"fwurl\":\"http://localhost/fw/NDEB_01.09.12_nde.bin\"")));
        assertEquals(1, (long) inSession(s -> s.createCriteria(Policy.class).add(Restrictions.eq("ownerDev.unid", DOOR))
                .add(Restrictions.eq("templateType", PolicyTemplateType.SOFTWARE_UPDATE_ASAP))
                .add(Restrictions.eq("softwareUpdate.unid", 1)).list().size()));
        daemon.devAction(DevActionType.SOFTWARE_UPDATE, GATEWAY, 2);
        await("the gateway's firmware URL", () -> gw.bodies("PUT /gateway/config").stream()
                .anyMatch(b -> b.contains("\"fwurl\":\"http://localhost/fw/GWE_01.60.04_gwe.bin\"")));
        close(gw);
    }

    @Test
    void actionOnADoorWhoseGatewayIsOfflineIsRefused() throws Exception {
        // Connecting then closing leaves the gateway offline, so an action on its door throws
        // instead of being queued.
        close(connect(gateway()));
        assertThrows(DoorOfflineException.class, () -> daemon.devAction(DevActionType.DOOR_MOMENTARY_UNLOCK, DOOR, null));
    }

    @Test
    void policyDoorModeGoesToTheLockThroughLockControl() throws Exception {
        TestGateway gw = connect(gateway().reply("PUT /edgeDevices/dev00001/lockControl", "202", ""));
        // Executing policy 1 sends passage; ending it sends secure. The second reply is set to 200
        // before the policy ends.
        daemon.executePolicy(1, true);
        assertEquals("passage", nextLockState(gw.awaitRequest("PUT /edgeDevices/dev00001/lockControl")));
        gw.reply("PUT /edgeDevices/dev00001/lockControl", "200", "");
        daemon.executePolicy(1, false);
        await("the door back to secure", () -> gw.bodies("PUT /edgeDevices/dev00001/lockControl").size() == 2);
        // reduce((a, b) -> b) keeps the last lockControl request the gateway received.
        assertEquals("secure", nextLockState(gw.requests.stream().filter(r -> r.get("path").getAsString().endsWith("lockControl"))
                .reduce((a, b) -> b).orElseThrow()));
        close(gw);
    }

    @Test
    void busyLockControlIsRetriedThenGivenUp() throws Exception {
        TestGateway gw = connect(gateway().reply("PUT /edgeDevices/dev00001/lockControl", "503", ""));
        daemon.executePolicy(1, false);
        await("three attempts", () -> gw.bodies("PUT /edgeDevices/dev00001/lockControl").size() == LockControlCoalescer.DEFAULT_MAX_ATTEMPTS);
        // Waiting a retry delay and a second longer, then finding the count unchanged, shows no
        // attempt after the last one.
        Thread.sleep(LockControlCoalescer.DEFAULT_RETRY_DELAY_MS + 1000);
        assertEquals(LockControlCoalescer.DEFAULT_MAX_ATTEMPTS, gw.bodies("PUT /edgeDevices/dev00001/lockControl").size());
        close(gw);
    }

    static void sql(String statement) {
        // Runs one native statement in its own committed transaction, so the daemon's sessions see
        // it.
        inSession(s -> {
            s.beginTransaction();
            s.createNativeQuery(statement).executeUpdate();
            s.getTransaction().commit();
            return null;
        });
    }

    /** a gateway with the sample's lock linked, answering what the driver asks on connect */
    static TestGateway gateway() {
        // The replies cover what the driver asks on connect: device info, time, gateway config,
        // link list, lock status and the lock's config.
        return new TestGateway(http, baseUri, GATEWAY_SN)
                .reply("GET /gateway/deviceInfo", "200", "{\"gatewayDeviceInfo\":{\"fwVer\":{\"main\":\"01.52.10\","
                        + "\"macAdr\":\"00:11:22:33:44:55\"},\"gatewayParameters\":{\"hwVer\":\"B\",\"mdl\":\"gwe\"}}}")
                .reply("GET /gateway/time", "200", "{\"gatewayTime\":{\"rtcTime\":\"20240101000000\"}}")
                .reply("PUT /gateway/config", "200", "")
                .reply("GET /edgeDevices/linkList", "200", LINK_LIST)
                .reply("GET /edgeDevices/lockStatus", "200", String.format(LOCK_STATUS, "dev00001"))
                .reply("PUT /edgeDevices/dev00001/config", "200", "");
    }

    /** connects the gateway and waits for its lock to be online */
    static TestGateway connect(TestGateway gw) throws Exception {
        // Waiting for a lockStatus request and the door online means the driver finished
        // connecting before the test goes on.
        gw.connect(TestGateway.GATEWAY, gw.newCredentials(SITE_KEY).body());
        gw.awaitRequest("GET /edgeDevices/lockStatus");
        await("the linked door online", () -> commState(DOOR) == CommState.ONLINE);
        return gw;
    }

    /** disconnects the gateway and waits for it to be reported offline */
    static void close(TestGateway gw) throws Exception {
        // The count is taken before closing, so close works however many offline events earlier
        // tests left.
        int offline = evts(EvtCode.CONTROLLER_OFFLINE, null);
        gw.close();
        await("the gateway offline", () -> evts(EvtCode.CONTROLLER_OFFLINE, null) > offline);
    }

    /** the gateway's audit acknowledgements */
    static int acks(TestGateway gw) {
        return gw.bodies("DELETE /edgeDevices/dev00001/audits").size();
    }

    static int evts(EvtCode evtCode, Integer credUnid) {
        return inSession(s -> {
            Criteria criteria = s.createCriteria(Evt.class).add(Restrictions.eq("evtCode", evtCode));
            // Without a credential unid, events of the code are counted for any credential.
            return (credUnid == null ? criteria : criteria.add(Restrictions.eq("evtCredRef.credUnid", credUnid))).list().size();
        });
    }

    /** the door configs pushed (not the lock's clock) */
    static long doorConfigs(TestGateway gw) {
        return gw.bodies("PUT /edgeDevices/dev00001/config").stream()
                .filter(b -> JsonParser.parseString(b).getAsJsonObject().getAsJsonObject("config").size() > 1).count();
    }

    static String nextLockState(JsonObject request) {
        // messageBody holds JSON as a string, so it is parsed a second time.
        return JsonParser.parseString(request.get("messageBody").getAsString()).getAsJsonObject().getAsJsonObject("lockControl")
                .getAsJsonObject("lockState").get("nextLockState").getAsString();
    }

    /** the lock's clock (the door's time zone) {@code seconds} from now */
    static String lockTime(int seconds) {
        // For example, lockTime(-60) is one minute ago as yyyyMMddHHmmss in New York time.
        return DateTimeFormat.forPattern("yyyyMMddHHmmss").withZone(DateTimeZone.forID("America/New_York"))
                .print(System.currentTimeMillis() + seconds * 1000L);
    }

    /** a credential report entry: the 26-bit Wiegand card, encrypted with the site key as the lock reports it */
    static String card(int facilityCode, int credNum, String time) throws Exception {
        // Facility code 100 and number 12345 give (13107200 | 24690) << 6 = 840440960. That puts
        // the 26 bits at the top of the int for BitBuffer to read. The facility lands in the 8
        // bits after the first and the number in the 16 after those, leaving the first and last
        // bits 0. This holds for facility codes below 256 and numbers below 65536.
        byte[] bits = ByteBuffer.allocate(4).putInt((facilityCode << 17 | credNum << 1) << 6).array();
        return "{\"cred\":\"" + HexFormat.of().formatHex(AllegionEngageCredentialEncryptor.encrypt(new BitBuffer(bits, 26), SITE_KEY))
                + "\",\"time\":\"" + time + "\"}";
    }

    static String audits(String audits, String... credentialReport) {
        // Every audit and card report is sent for lock dev00001.
        return "{\"edgeDevice\":{\"linkId\":\"dev00001\",\"audits\":[" + audits + "],\"credentialReport\":["
                + String.join(",", credentialReport) + "]}}";
    }

    static <T> T inSession(Function<Session, T> f) {
        // Each call uses a new session, so each read sees what the daemon has committed by then.
        try (Session session = daemon.daemonGlobals.dbMgr.openSession()) {
            return f.apply(session);
        }
    }

    static DevAspectState state(int devUnid, DevAspect devAspect) {
        // uniqueResult gives null when the device has no state for that aspect yet, and the
        // callers below pass that null on.
        return inSession(s -> (DevAspectState) s.createCriteria(DevAspectState.class)
                .add(Restrictions.eq("dev.unid", devUnid)).add(Restrictions.eq("devAspect", devAspect)).uniqueResult());
    }

    static CommState commState(int devUnid) {
        DevAspectState state = state(devUnid, DevAspect.PRIMARY);
        return state == null ? null : state.getCommState();
    }

    static String data(int devUnid, DevAspect devAspect) {
        DevAspectState state = state(devUnid, devAspect);
        return state == null ? null : state.getData();
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks every 100 ms for up to 20 seconds, then fails naming what was awaited.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("not seen: " + what);
    }
}
