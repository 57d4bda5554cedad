package z9.drivers.allegion.engage.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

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
import z9.db.DbMgr;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.types.Door;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;

/**
 * The WebSocket server and the gateway and RC connections, through the driver as the launcher starts it (the sample
 * config and data, on an in-memory database, over TLS), with a {@link TestGateway} as the device.
 */
class AllegionEngageWebSocketDriverTest {
    static final byte[] SITE_KEY = HexFormat.of().parseHex("6c1f3e2a9b8d47f0a5e3c2b1d0f9e8a75b4c3d2e1f0a9b8c7d6e5f4a3b2c1d0e");
    static final String GATEWAY_SN = "00000000000000003F2A9C1B7D4E8F60";
    static final int GATEWAY = 3, INTEGRATION = 2, DOOR = 5, RC_DOOR = 6;
    static final String LINK_LIST = "{\"linkList\":[{\"linkId\":\"dev00001\",\"deviceId\":\"A1B2C3D4E5F60718\","
            + "\"linkCommStatus\":\"connected\",\"signalQuality\":\"High\",\"battV\":{\"main\":\"6.1\"}}]}";
    static final String LOCK_STATUS = "{\"edgeDevice\":[{\"linkId\":\"%s\",\"lockStatus\":{\"currentLockState\":\"sec\"},"
            + "\"sensorStatus\":{\"doorOpen\":\"F\",\"locked\":\"T\"}}]}";

    static Z9Daemon daemon;
    static HttpClient http;
    static String baseUri;

    @BeforeAll
    static void start(@TempDir File keys) throws Exception {
        Z9DaemonConfig config;
        try (Reader reader = new FileReader("config/z9daemon.json")) {
            config = new Gson().fromJson(reader, Z9DaemonConfig.class);
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        config.getAllegionEngageWebSocketDriverConfig().setPort(port);
        config.getAllegionEngageWebSocketDriverConfig().setKeystorePath(new File(keys, "ws.jks").getPath());
        config.getAllegionEngageWebServicePublisherConfig().setRootCaDerFolder(keys.getPath());
        DbMgr dbMgr = DbMgr.inMemory("AllegionEngageWebSocketDriverTest");
        Z9Daemon.loadSql(dbMgr, new File("config/z9data.sql"));
        daemon = new Z9Daemon();
        daemon.start(config, dbMgr);
        assertEquals(1, daemon.getDrivers().size());
        http = TestGateway.client(Files.readAllBytes(new File(keys, "rootca.der").toPath()));
        baseUri = "https://localhost:" + port;
    }

    @AfterAll
    static void stop() {
        daemon.stop();
    }

    @Test
    void newCredentialsIssuesAPasswordForAProofMadeWithTheSiteKeyOnly() throws Exception {
        HttpResponse<String> issued = new TestGateway(http, baseUri, GATEWAY_SN).newCredentials(SITE_KEY);
        assertEquals(200, issued.statusCode());
        assertEquals(32, Base64.getDecoder().decode(issued.body()).length);

        byte[] otherKey = SITE_KEY.clone();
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
        TestGateway gw = new TestGateway(http, baseUri, GATEWAY_SN)
                .reply("GET /gateway/deviceInfo", "200", "{\"gatewayDeviceInfo\":{\"fwVer\":{\"main\":\"01.52.10\","
                        + "\"macAdr\":\"00:11:22:33:44:55\"},\"gatewayParameters\":{\"hwVer\":\"B\",\"mdl\":\"gwe\"}}}")
                .reply("GET /gateway/time", "200", "{\"gatewayTime\":{\"rtcTime\":\"20240101000000\"}}")
                .reply("PUT /gateway/config", "200", "")
                .reply("GET /edgeDevices/linkList", "200", LINK_LIST)
                .reply("GET /edgeDevices/lockStatus", "200", String.format(LOCK_STATUS, "dev00001"))
                .reply("PUT /edgeDevices/dev00001/config", "200", "");
        String password = gw.newCredentials(SITE_KEY).body();
        gw.connect(TestGateway.GATEWAY, password);

        JsonObject subscription = gw.awaitMessage();
        assertEquals(1, subscription.get("subscriptionId").getAsInt());
        assertEquals(2, subscription.getAsJsonArray("subscription").size());
        JsonObject config = JsonParser.parseString(gw.awaitRequest("PUT /gateway/config").get("messageBody").getAsString())
                .getAsJsonObject().getAsJsonObject("gatewayConfig").getAsJsonObject("genGatewayConfig");
        long clock = DateTimeFormat.forPattern("yyyyMMddHHmmss").withZone(DateTimeZone.forID("America/New_York"))
                .parseMillis(config.get("rtcTime").getAsString());
        assertTrue(Math.abs(clock - System.currentTimeMillis()) < 60_000, config.toString());
        gw.awaitRequest("GET /edgeDevices/linkList");
        await("the linked door online", () -> commState(DOOR) == CommState.ONLINE);
        assertEquals(CommState.ONLINE, commState(GATEWAY));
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
        // the password was used up: the connection is neither registered nor subscribed
        TestGateway again = new TestGateway(http, baseUri, GATEWAY_SN).connect(TestGateway.GATEWAY, password);
        assertNull(again.messages.poll(2, TimeUnit.SECONDS));
        assertNull(((AllegionEngageWebSocketDriver) daemon.getDrivers().get(0)).getPublisher().getConnection(GATEWAY_SN));
        again.abort();
    }

    @Test
    void rcLockConnectsWithTheEdgeDeviceSubprotocolAndItsDoorGoesOnlineThenOffline() throws Exception {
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
        TestGateway retired = new TestGateway(http, baseUri, "00000000000000000BADC0DE0BADC0DE");
        retired.connect(TestGateway.GATEWAY, retired.newCredentials(SITE_KEY).body());
        assertEquals("1000 Unknown Gateway: no matching controller in database", retired.closed.get(10, TimeUnit.SECONDS));
        await("the rejection saved", () -> inSession(s -> s.createCriteria(Evt.class)
                .add(Restrictions.eq("evtCode", EvtCode.UNKNOWN_CONTROLLER_REJECTED))
                .add(Restrictions.eq("evtDevRef.devExternalId", "00000000000000000BADC0DE0BADC0DE")).list().size() == 1));
    }

    static <T> T inSession(Function<Session, T> f) {
        try (Session session = daemon.daemonGlobals.dbMgr.openSession()) {
            return f.apply(session);
        }
    }

    static DevAspectState state(int devUnid, DevAspect devAspect) {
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
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("not seen: " + what);
    }
}
