/*
 * Runs the Engage servlet the way the publisher does and exercises it as a Wi-Fi lock would.
 * start() builds the pieces in order: a local SP-Core HTTP server, then the config that points at
 * it, then an in-memory database filled by populate(). Next come the certificate bootstrap, one
 * comm-state tracker with its executor, and one servlet per listener, HTTP and HTTPS. Last is an
 * HttpClient that trusts only the bootstrap's root CA. Each test sends signed requests through
 * call() or lock(). Because the servlet commits after replying, tests check stored results by
 * polling with await(). All tests share this static state, and stop() shuts it down.
 */
package z9.drivers.allegion.engage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import z9.config.WebServerConfig;
import z9.config.Z9DaemonConfig;
import z9.daemon.Z9Daemon;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.DbMgr;
import z9.drivers.TrackingThreadFactory;
import z9.drivers.allegion.engage.json.CurrentCertificateInfo;
import z9.drivers.allegion.engage.json.DbRequest;
import z9.drivers.allegion.engage.json.EdgeDeviceAudit;
import z9.drivers.allegion.engage.json.EdgeDeviceAudit_AsyncContainer;
import z9.drivers.allegion.engage.json.EdgeDeviceAudits;
import z9.drivers.allegion.engage.json.EdgeDeviceParametersConfig;
import z9.drivers.allegion.engage.json.EngageDateTime;
import z9.drivers.diagnostics.HealthCheckHandler;
import z9.license.LicenseException;
import z9.om.dev.state.DevAspect;
import z9.om.evt.EvtCode;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.util.Bytes;
import z9.util.Threads;
import z9.webserver.WebServer;

/**
 * The servlet on its two listeners (HTTP for pairing and firmware, HTTPS for lock data), made as
 * AllegionEngageWebServicePublisher.run() makes them after its licence check, called by a client that plays a Wi-Fi lock.
 */
public class AllegionEngageServletTest {
    static {
        // Set in the static initializer so it is in place before start() builds the HttpClient
        // that calls the HTTPS listener on localhost.
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
    }
    static final Logger logger = LogManager.getLogger(AllegionEngageServletTest.class);
    /**
     * Filled with the bytes 1 to 32 in start(). The same bytes go into the site's EncryptionKey
     * row, and they are the key lockToken() and hmac() sign with.
     */
    static final byte[] SITE_KEY = new byte[32];
    /**
     * External ids of door 5, door 6, door 7 and gateway 4. UNKNOWN matches no Dev row. A lock's
     * serial is "0011223344556677" followed by one of these.
     */
    static final String DOOR = "8899aabbccddeeff", PROXIED = "1111111111111111", OFFLINE = "3333333333333333",
            GATEWAY = "4444444444444444", UNKNOWN = "5555555555555555";
    /**
     * Built by the servlet itself, so the JSON sent and parsed here matches the servlet's own
     * serialization.
     */
    static final Gson gson = AllegionEngageServlet.buildGson();

    /**
     * Static, so one folder holds the SQL, the keys, the keystore and the firmware for the whole
     * class.
     */
    @TempDir
    static Path tmp;
    static Z9DaemonGlobals globals = new Z9DaemonGlobals();
    static ScheduledExecutorService executor;
    static AllegionEngageServletCommStateTracker commStateTracker;
    static final List<WebServer> webServers = new ArrayList<>();
    /**
     * These match the Dev and Cred rows inserted by populate().
     */
    static final int doorUnid = 5, proxiedUnid = 6, offlineUnid = 7, credUnid = 1;
    /**
     * Chosen by freePort() while the config JSON is formatted, then used by call() to build URLs.
     */
    static int httpPort, httpsPort;
    static HttpClient client;
    static HttpServer spCore;
    /** what the SP-Core stand-in was sent: method, path, Authorization, body */
    static final List<String> spCoreReceived = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        for (int i = 0; i < 32; i++) {
            SITE_KEY[i] = (byte) (i + 1);
        }
        // Started before the config is built, because the config needs this server's port as the
        // SP-Core web app port.
        startSpCore();
        // The formatted arguments are evaluated left to right, so httpPort and httpsPort are
        // assigned while the JSON is built. The HTTPS listener gets the keystore engage.jks in the
        // temporary folder.
        Z9DaemonConfig config = new Gson().fromJson("""
            {
              "nodeConfig": {"nodeId": "node1"},
              "spCoreDriverConfig": {"embeddedConfig": {"webAppPort": %d, "webAppUseHttps": false}},
              "softwareUpdateConfig": {"softwareUpdatePath": "%s"},
              "allegionEngageWebServicePublisherConfig": {
                "rootCaDerFolder": "%s",
                "webServerConfigs": [
                  {"listenPort": %d, "useHttps": false},
                  {"listenPort": %d, "useHttps": true, "keystoreConfig": {"keystore": "%s"}}
                ]
              }
            }""".formatted(spCore.getAddress().getPort(), tmp.resolve("swupdates"), tmp.resolve("keys"), httpPort = freePort(),
                httpsPort = freePort(), tmp.resolve("engage.jks")), Z9DaemonConfig.class);
        List<WebServerConfig> webServerConfigs = config.getAllegionEngageWebServicePublisherConfig().getWebServerConfigs();
        // Index 1 is the HTTPS entry; its keystore config is what the certificate bootstrap is
        // given.
        WebServerConfig https = webServerConfigs.get(1);
        globals.daemonConfig = config;
        globals.dbMgr = DbMgr.inMemory("servlet");
        globals.healthCheckHandler = new HealthCheckHandler(globals.dbMgr);
        DbFacade dbFacade = new DbFacade(logger, globals);
        // Needs globals.dbMgr to be set first, since populate() loads its SQL into that manager.
        populate();

        // as run() does after the licence check
        File folder = new File(config.getAllegionEngageWebServicePublisherConfig().getRootCaDerFolder());
        AllegionEngageServlet.setRootCaDerFolder(folder);
        // Runs before any listener is created. Later, rootca.der is read from this folder and
        // engage.jks is opened as the HTTPS server's keystore.
        AllegionEngageCertificateBootstrap.ensureInitialized(folder, "rootca.der", https.getKeystoreConfig(), null, null);
        ThreadGroup threadGroup = new ThreadGroup("servlet");
        // A single-thread scheduler shared by the tracker and every servlet.
        executor = Threads.newScheduledExecutorService(new TrackingThreadFactory(threadGroup, "servlet"), 1);
        commStateTracker = new AllegionEngageServletCommStateTracker(executor, dbFacade, config.getNodeConfig());
        commStateTracker.start();
        // One servlet and one web server per listener config; both share the globals, the
        // executor, the tracker and the thread group.
        for (WebServerConfig webServerConfig : webServerConfigs) {
            AllegionEngageServlet servlet = new AllegionEngageServlet(globals, webServerConfig, executor, commStateTracker, threadGroup);
            WebServer webServer = new WebServer("Allegion ENGAGE Web Service", logger, webServerConfig.logPrefix());
            webServer.createServer(webServerConfig, threadGroup);
            for (String method : AllegionEngageServlet.methodNames()) {
                // Names that start with "/" are used as they are; others go under "/engage/".
                String path = method.startsWith("/") ? method : "/engage/" + method;
                webServer.getContext().addServlet(new ServletHolder(servlet), path.endsWith("/") ? path + "*" : path);
                // An exact path is also mapped with a trailing slash, so "/engage/newCredentials/"
                // reaches the same servlet.
                if (!path.endsWith("/")) {
                    webServer.getContext().addServlet(new ServletHolder(servlet), path + "/");
                }
            }
            webServers.add(webServer);
            webServer.run();
        }

        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty keystore, which then holds only the root CA written
        // by the bootstrap.
        trust.load(null, null);
        trust.setCertificateEntry("root", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(new File(folder, "rootca.der").toPath()))));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);
        // The client has no other trust material, so HTTPS calls succeed only against certificates
        // chained to that root CA.
        client = HttpClient.newBuilder().sslContext(sslContext).build();
    }

    @AfterAll
    static void stop() throws Exception {
        // The tracker stops before its executor shuts down, then the listeners stop, then the
        // SP-Core server.
        commStateTracker.stop();
        executor.shutdownNow();
        for (WebServer webServer : webServers) {
            webServer.stop();
        }
        spCore.stop(0);
    }

    static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port; the socket is closed on return, so the listener
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** An SP-Core's lock API: takes what it is sent (with the lock's authorization) and answers a db request with the version asked for */
    static void startSpCore() throws Exception {
        spCore = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every lock request proxied to an SP-Core arrives under this prefix.
        spCore.createContext("/swordfish/lock/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (spCoreReceived) {
                // Each request is recorded as one string, and the test compares those strings
                // exactly.
                spCoreReceived.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            }
            // For a db request the version segment is echoed back;
            // "/swordfish/lock/db/0x08dc6a1b2c3d4e60" gives {"nxtDbVerTS":"0x08dc6a1b2c3d4e60"}.
            byte[] reply = path.startsWith("/swordfish/lock/db/")
                    ? ("{\"nxtDbVerTS\":\"" + path.substring("/swordfish/lock/db/".length()) + "\"}").getBytes(StandardCharsets.UTF_8) : new byte[0];
            // Paths ending in Config, and any reply with a body, get 200; everything else gets
            // 202. A length of -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(path.endsWith("Config") || reply.length > 0 ? 200 : 202, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        spCore.start();
    }

    /** A site with its key, the node with the integration controller, doors, an SP-Core, a gateway, a card, a firmware file */
    static void populate() throws Exception {
        // Door 5 (DOOR) sits under integration controller 2. Door 6 (PROXIED) sits under SP-Core
        // controller 3 at localhost, and door 7 (OFFLINE) sits under controller 2. Gateway 4 has
        // no parent. The formatted arguments are the hex site key, GATEWAY, DOOR, PROXIED and
        // OFFLINE, and %5$s reuses OFFLINE in the Evt row. Cred 1 has facility code 12 and number
        // 1234, within a 26-bit format, and holds a privilege on door 5 only. The sequence
        // restarts at 1000, so ids Hibernate generates do not clash with these fixed unids.
        String sql = """
            INSERT INTO "Account" ("unid") VALUES (1);
            INSERT INTO "EncryptionKey" ("unid", "bytes") VALUES (1, X'%s');
            INSERT INTO "Site" ("unid", "account_unid", "encryptionKeyUnid") VALUES (1, 1, 1);
            INSERT INTO "DoorConfig" ("unid", "devActionsDisabled", "ignoreParentEmergencyStaticStateLocked")
                VALUES (1, FALSE, FALSE), (2, FALSE, FALSE), (3, FALSE, FALSE);
            INSERT INTO "Dev" ("DTYPE", "unid", "devType", "devMod", "devPlatform", "enabled", "externalId", "nodeId", "address",
                    "physicalParent_unid", "site_unid", "account_unid", "doorConfig_unid") VALUES
                ('NodeDev', 1, 'NODE', NULL, NULL, TRUE, NULL, 'node1', NULL, NULL, NULL, NULL, NULL),
                ('Controller', 2, 'IO_CONTROLLER', 'IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION', 'ALLEGION_ENGAGE', TRUE, NULL, NULL, NULL, 1, 1, 1, NULL),
                ('Controller', 3, 'IO_CONTROLLER', 'IO_CONTROLLER_Z9_SPCORE_ALLEGION', 'ALLEGION_ENGAGE', TRUE, NULL, NULL, 'localhost', 1, 1, 1, NULL),
                ('Controller', 4, 'IO_CONTROLLER', 'IO_CONTROLLER_ALLEGION_ENGAGE_GWE', 'ALLEGION_ENGAGE', TRUE, '%s', NULL, NULL, NULL, 1, 1, NULL),
                ('Door', 5, 'DOOR', 'DOOR_ALLEGION_ENGAGE_NDE_NDE', 'ALLEGION_ENGAGE', TRUE, '%s', NULL, NULL, 2, 1, 1, 1),
                ('Door', 6, 'DOOR', 'DOOR_ALLEGION_ENGAGE_NDE_NDE', 'ALLEGION_ENGAGE', TRUE, '%s', NULL, NULL, 3, 1, 1, 2),
                ('Door', 7, 'DOOR', 'DOOR_ALLEGION_ENGAGE_LE_LEMS', 'ALLEGION_ENGAGE', TRUE, '%s', NULL, NULL, 2, 1, 1, 3);
            -- last synced 25 h ago: it missed its daily check-in
            INSERT INTO "Evt" ("unid", "evtCode", "hwTime", "dbTime", "devUnid", "devType", "devMod", "devPlatform", "devExternalId", "controllerUnid")
                VALUES (1, 'DOOR_SYNC', DATEADD(HOUR, -25, LOCALTIMESTAMP), DATEADD(HOUR, -25, LOCALTIMESTAMP), 7, 'DOOR',
                    'DOOR_ALLEGION_ENGAGE_LE_LEMS', 'ALLEGION_ENGAGE', '%5$s', 2);

            INSERT INTO "DataFormat" ("DTYPE", "unid", "maxBits") VALUES ('BinaryFormat', 1, 26);
            INSERT INTO "BinaryElement" ("DTYPE", "unid", "field", "startBit", "numBits")
                VALUES ('FieldBinaryElement', 1, 'FACILITY_CODE', 1, 8), ('FieldBinaryElement', 2, 'CRED_NUM', 9, 16);
            INSERT INTO "DataFormat_BinaryElement" ("BinaryFormat_unid", "elements_unid", "elements_ORDER") VALUES (1, 1, 0), (1, 2, 1);
            INSERT INTO "DataLayout" ("DTYPE", "unid", "enabled", "account_unid", "dataFormat_unid") VALUES ('BasicDataLayout', 1, TRUE, 1, 1);
            INSERT INTO "CredTemplate" ("unid", "anyDataLayout") VALUES (1, TRUE);
            INSERT INTO "CredHolder" ("unid", "account_unid") VALUES (1, 1);
            INSERT INTO "Cred" ("unid", "account_unid", "credHolder_unid", "credTemplate_unid", "credNum", "facilityCode", "allowDoorPrivs")
                VALUES (1, 1, 1, 1, 1234, 12, TRUE);
            INSERT INTO "DoorAccessPriv" ("unid", "cred_unid", "door_unid") VALUES (1, 1, 5);

            INSERT INTO "SoftwareUpdate" ("unid", "devPlatform", "devMod", "versionNumber", "filename")
                VALUES (1, 'ALLEGION_ENGAGE', 'DOOR_ALLEGION_ENGAGE_NDE_NDE', '01.02.03', 'nde_main.bin');
            ALTER SEQUENCE "hibernate_sequence" RESTART WITH 1000;
            """.formatted(Bytes.toHexString(SITE_KEY), GATEWAY, DOOR, PROXIED, OFFLINE);
        Z9Daemon.loadSql(globals.dbMgr, Files.writeString(tmp.resolve("z9data.sql"), sql).toFile());
        File file;
        try (Session s = globals.dbMgr.openSession()) {
            // The firmware goes under the software update folder, then the SoftwareUpdate default
            // path for update 1, then its filename; firmwareDownloadGivesTheSoftwareUpdatesFile
            // expects this content.
            file = tmp.resolve("swupdates").resolve(SoftwareUpdate.getDefaultPath(s.get(SoftwareUpdate.class, 1))).resolve("nde_main.bin").toFile();
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "NDE firmware".getBytes(StandardCharsets.UTF_8));
    }

    // ---- what a lock does

    @Test
    void pairingGivesTheRootCaUrlAndItsHmacAndTheRootCa() throws Exception {
        // The same pairing check runs for a lock, on the lock path, and for the gateway, on the
        // /engage path.
        for (String[] serialAndPath : new String[][] { { DOOR, "/swordfish/lock/certificates/current" }, { GATEWAY, "/engage/wss/current" } }) {
            // The hex serial is 8 bytes of prefix plus the external id, sent base64-encoded in the
            // query.
            String serialBase64 = AllegionEngageUtils.convertHexSerialNumberToBase64("0011223344556677" + serialAndPath[0]);
            HttpResponse<byte[]> r = call("GET", false, serialAndPath[1] + "?serialNumber=" + serialBase64 + "&hashType=primary&v=2", null, null);
            assertEquals(200, r.statusCode(), text(r));
            CurrentCertificateInfo info = gson.fromJson(text(r), CurrentCertificateInfo.class);
            // The reply is signed with the site key for this device's external id; a wrong
            // signature fails here.
            assertTrue(hmac(serialAndPath[0]).verify(info, text(r), null));
            assertEquals("http://localhost:" + httpPort + "/engageCallback/wifiCertificate/rootca.der", info.certificateUrl);
            byte[] rootCa = client.send(HttpRequest.newBuilder(URI.create(info.certificateUrl)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
            assertArrayEquals(AllegionEngageCertificateBootstrap.getRootCaDerBytes(), rootCa);
            // Also checks that the hash in the reply covers the downloaded root CA bytes under the
            // site key and this serial.
            AllegionEngageUtils.verifyCertificateHash(rootCa, info.hash, SITE_KEY, serialAndPath[0]);
        }
        // the door is paired: it holds the site key
        await(() -> query("from Door d where d.unid = ?1 and d.doorConfig.encryptionKeyRef is not null", doorUnid).size() == 1);
    }

    @Test
    void pairingThroughTheJsonApiWithPlusSignsInTheBase64Serial() throws Exception {
        // The 8-byte prefix is chosen so the base64 serial starts with plus signs, which must
        // survive the query string.
        String serialBase64 = AllegionEngageUtils.convertHexSerialNumberToBase64("fbefbe3344556677" + DOOR); // "++++M0RV..."
        AllegionEngageServletJsonApi.Lock api = new AllegionEngageServletJsonApi("localhost", httpPort, false, null).lock;
        String text = api.getCertificatesCurrent_ReturnString(serialBase64, "primary", "2");
        assertTrue(hmac(DOOR).verify(api.parseCurrentCertificateInfo(text), text, null));
        assertEquals("http://localhost:" + httpPort + "/engageCallback/wifiCertificate/rootca.der",
                api.getCertificatesCurrent(serialBase64, "primary", "2").certificateUrl);
    }

    @Test
    void configReportStoresMacFirmwareSerialAndBattery() throws Exception {
        // The body is the config signed for DOOR, and the token is built from DOOR and SITE_KEY.
        HttpResponse<byte[]> r = lock("PUT", "/swordfish/lock/Config", DOOR, signedConfig(DOOR));
        assertEquals(200, r.statusCode(), text(r));
        // This polls on the battery, and the later checks read the rest directly. The fields map
        // as follows: battV.main to BATTERY_LEVEL, macAdr to MAC_ADDRESS, fwVer.main to
        // SOFTWARE_VERSION, credRdr to CRED_READER_SOFTWARE_VERSION, lock to EXTERNAL_0, wifi to
        // EXTERNAL_4, and lckSn to SERIAL_NUMBER.
        await(() -> "5.9".equals(aspect(doorUnid, DevAspect.BATTERY_LEVEL)));
        assertEquals("00:11:22:33:44:55", aspect(doorUnid, DevAspect.MAC_ADDRESS));
        assertEquals("02.10.01", aspect(doorUnid, DevAspect.SOFTWARE_VERSION));
        assertEquals("03.00.00", aspect(doorUnid, DevAspect.CRED_READER_SOFTWARE_VERSION));
        assertEquals("01.00.07", aspect(doorUnid, DevAspect.EXTERNAL_0));
        assertEquals("05.00.02", aspect(doorUnid, DevAspect.EXTERNAL_4));
        assertEquals("NDE-0042", aspect(doorUnid, DevAspect.SERIAL_NUMBER));
    }

    @Test
    void dbDownloadGivesTheSignedDatabaseAndTheDoorGoesOnline() throws Exception {
        HttpResponse<byte[]> r = lock("GET", "/swordfish/lock/db/0x08dc6a1b2c3d4e5f", DOOR, null);
        assertEquals(200, r.statusCode(), text(r));
        DbRequest db = gson.fromJson(text(r), DbRequest.class);
        assertTrue(hmac(DOOR).verify(db, text(r), null));
        // Exactly one user record is expected, because cred 1 is the only credential with a
        // privilege on door 5; its userID is the cred unid.
        assertEquals(1, db.db.userRecords.add.size());
        assertEquals(credUnid, db.db.userRecords.add.get(0).userID);
        assertNotNull(db.dbDownloadTime);
        assertEquals("ONLINE", aspect(doorUnid, DevAspect.PRIMARY));
        assertNotNull(aspect(doorUnid, DevAspect.LAST_COMM));
        assertTrue(evts(doorUnid, EvtCode.DOOR_SYNC) > 0);
    }

    @Test
    void auditsAndAlertsAreSavedAsEvents() throws Exception {
        // a passage followed by the success of user <cred unid>: access granted with the card
        HttpResponse<byte[]> r = lock("POST", "/swordfish/lock/audit", DOOR, signedAudits(DOOR, "05020000", String.format("0000%04x", credUnid)));
        assertEquals(202, r.statusCode(), text(r));
        await(() -> query("from Evt e where e.evtDevRef.devUnid = ?1 and e.evtCode = ?2 and e.evtCredRef.credUnid = ?3",
                doorUnid, EvtCode.DOOR_ACCESS_GRANTED, credUnid).size() == 1);
        EdgeDeviceAudit_AsyncContainer alert = new EdgeDeviceAudit_AsyncContainer();
        alert.asyncEvent = audit("07000000");
        // Signs the alert container with a fresh timestamp before it is serialized.
        hmac(DOOR).update(alert, ts());
        r = lock("POST", "/swordfish/lock/alert", DOOR, gson.toJson(alert));
        assertEquals(202, r.statusCode(), text(r));
        await(() -> evts(doorUnid, EvtCode.DOOR_FORCED) == 1);
    }

    @Test
    void firmwareDownloadGivesTheSoftwareUpdatesFile() throws Exception {
        // The name is model, version and file, matching SoftwareUpdate row 1; version 01.02.04 has
        // no row, so that request gets 404.
        HttpResponse<byte[]> r = call("GET", false, "/fw/nde_01.02.03_nde_main.bin", null, null);
        assertEquals(200, r.statusCode(), text(r));
        assertEquals("NDE firmware", text(r));
        assertEquals(404, call("GET", false, "/fw/nde_01.02.04_nde_main.bin", null, null).statusCode());
    }

    @Test
    void newCredentialsAndHealthChecks() throws Exception {
        // Called over HTTPS with no Authorization header; the body decodes from base64 to 32
        // bytes.
        HttpResponse<byte[]> r = call("POST", true, "/engage/newCredentials", null, "{}");
        assertEquals(200, r.statusCode());
        assertEquals(32, Base64.getDecoder().decode(text(r)).length);
        // Both health-check paths answer on both listeners.
        for (boolean https : new boolean[] { false, true }) {
            assertEquals(200, call("GET", https, "/engageCallback/health-check", null, null).statusCode());
            assertEquals(200, call("GET", https, "/swordfish/lock/health-check", null, null).statusCode());
        }
    }

    @Test
    void aDoorUnderAnSpCoreIsProxiedToIt() throws Exception {
        // The token is built once, so the Authorization that the SP-Core server records can be
        // compared exactly.
        String token = lockToken(PROXIED, SITE_KEY), config = signedConfig(PROXIED), audits = signedAudits(PROXIED, "07000000");
        assertEquals(200, call("PUT", true, "/swordfish/lock/Config", token, config).statusCode());
        HttpResponse<byte[]> r = call("GET", true, "/swordfish/lock/db/0x08dc6a1b2c3d4e60", token, null);
        assertEquals(200, r.statusCode());
        // The reply is the SP-Core server's echo, passed through unchanged.
        assertEquals("{\"nxtDbVerTS\":\"0x08dc6a1b2c3d4e60\"}", text(r));
        assertEquals(202, call("POST", true, "/swordfish/lock/audit", token, audits).statusCode());
        // The db GET has no body, so its entry ends with the token and one space.
        assertEquals(List.of("PUT /swordfish/lock/Config " + token + " " + config, "GET /swordfish/lock/db/0x08dc6a1b2c3d4e60 " + token + " ",
                "POST /swordfish/lock/audit " + token + " " + audits), spCoreReceived);
        // The forced-door alert went to the SP-Core, and no DOOR_FORCED event is stored locally
        // for the proxied door.
        assertEquals(0, evts(proxiedUnid, EvtCode.DOOR_FORCED));
    }

    @Test
    void anSpCoreOverHttpsOnACertificateTheJvmDoesNotTrustIsSentNothing() throws Exception {
        // the SP-Core's web app over HTTPS on the servlet's own keystore, whose root CA the JVM does not trust
        HttpsServer httpsSpCore = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        // Serves with the servlet's own keystore, whose root CA is not in the JVM's default trust
        // store.
        httpsSpCore.setHttpsConfigurator(new HttpsConfigurator(AllegionEngageCertificateBootstrapTest.serverContext(
                AllegionEngageCertificateBootstrap.getKeyStore(tmp.resolve("engage.jks").toString()))));
        List<String> received = new ArrayList<>();
        httpsSpCore.createContext("/swordfish/lock/", exchange -> {
            received.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        httpsSpCore.start();
        Z9DaemonConfig config = globals.daemonConfig;
        JsonObject json = new Gson().toJsonTree(config).getAsJsonObject();
        // Points the SP-Core driver config at the HTTPS server; the original config is restored in
        // finally, so later tests still reach the HTTP server.
        json.add("spCoreDriverConfig", JsonParser.parseString("{\"embeddedConfig\": {\"webAppPort\": %d, \"webAppUseHttps\": true}}"
                .formatted(httpsSpCore.getAddress().getPort())));
        globals.daemonConfig = new Gson().fromJson(json, Z9DaemonConfig.class);
        try {
            // The servlet answers 503, and the list shows that no request reached the HTTPS
            // server.
            assertEquals(503, call("GET", true, "/swordfish/lock/db/0x08dc6a1b2c3d4e60", lockToken(PROXIED, SITE_KEY), null).statusCode());
            assertEquals(List.of(), received);
        } finally {
            globals.daemonConfig = config;
            httpsSpCore.stop(0);
        }
    }

    @Test
    void aDoorThatMissedItsCheckInGoesOffline() throws Exception {
        // the tracker's first check runs 5 s after its start
        await(() -> "OFFLINE".equals(aspect(offlineUnid, DevAspect.PRIMARY)) && evts(offlineUnid, EvtCode.DOOR_OFFLINE) == 1);
    }

    @Test
    void thePublisherStopsAtTheLicenceCheck() {
        // This run() call is expected to throw LicenseException.
        assertThrows(LicenseException.class, () -> new AllegionEngageWebServicePublisher().run(globals, new ThreadGroup("publisher")));
    }

    @Test
    void outgoingHmacTimestampsRiseWhenTakenAtOnce() throws Exception {
        List<Thread> threads = new ArrayList<>();
        List<Throwable> failures = new ArrayList<>();
        // Four threads make 200 calls each at the same time. A throwable in a thread would not
        // fail the test by itself, so each one is collected and the test checks the list is empty.
        for (int i = 0; i < 4; i++) {
            Thread t = new Thread(() -> {
                try {
                    for (int j = 0; j < 200; j++) {
                        AllegionEngageServlet.getMessageTimestampForHMAC_AsLong();
                    }
                } catch (Throwable e) {
                    synchronized (failures) {
                        failures.add(e);
                    }
                }
            });
            threads.add(t);
            t.start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(List.of(), failures);
    }

    // ---- error paths

    @Test
    void eachEndpointOnlyOnItsTransport() throws Exception {
        // Lock data requests over HTTP get 404, and so does the root CA download over HTTPS.
        assertEquals(404, call("PUT", false, "/swordfish/lock/Config", lockToken(DOOR, SITE_KEY), signedConfig(DOOR)).statusCode());
        assertEquals(404, call("GET", false, "/swordfish/lock/db/0x08dc6a1b2c3d4e5f", lockToken(DOOR, SITE_KEY), null).statusCode());
        assertEquals(404, call("GET", true, "/engageCallback/wifiCertificate/rootca.der", null, null).statusCode());
    }

    @Test
    void aBadOrReplayedHmacIsRefused() throws Exception {
        String audits = signedAudits(DOOR, "0b0a0000");
        // Changing an event after signing breaks the HMAC, so the request gets 400. The untouched
        // body is accepted with 202, and sending that same body again gets 400.
        assertEquals(400, lock("POST", "/swordfish/lock/audit", DOOR, audits.replace("0b0a0000", "0b0a0001")).statusCode());
        assertEquals(202, lock("POST", "/swordfish/lock/audit", DOOR, audits).statusCode());
        assertEquals(400, lock("POST", "/swordfish/lock/audit", DOOR, audits).statusCode());
    }

    @Test
    void anUnknownOrUnauthorizedLockIsRefused() throws Exception {
        // UNKNOWN matches no device, so the request gets 404 and an UNKNOWN_CONTROLLER_REJECTED
        // event whose data is that id.
        assertEquals(404, lock("GET", "/swordfish/lock/db/0x08dc6a1b2c3d4e5f", UNKNOWN, null).statusCode());
        await(() -> query("from Evt e where e.evtCode = ?1 and e.data = ?2", EvtCode.UNKNOWN_CONTROLLER_REJECTED, UNKNOWN).size() == 1);
        // A token encrypted with a key other than the site key gets 401, as does a request with no
        // Authorization header.
        assertEquals(401, call("GET", true, "/swordfish/lock/db/0x08dc6a1b2c3d4e5f", lockToken(DOOR, new byte[32]), null).statusCode());
        assertEquals(401, call("GET", true, "/swordfish/lock/db/0x08dc6a1b2c3d4e5f", null, null).statusCode());
    }

    // ---- the lock's side

    /** The lock's Authorization: "Lock " + base64(serial:AES(time, serial):2) with the site key */
    static String lockToken(String externalId, byte[] siteKey) throws Exception {
        String serial = "0011223344556677" + externalId;
        // A fixed time string is encrypted with this serial under the given key.
        byte[] cipher = AllegionEngageServletAuthorization.encrypt("20240501100000", serial, siteKey);
        return new AllegionEngageServletAuthorization(serial, cipher, AllegionEngageServletAuthorization.DEFAULT_LOCK_SECURITY_REV).encode();
    }

    static JsonHMACBuilder hmac(String externalId) {
        return new JsonHMACBuilder(gson, externalId, SITE_KEY);
    }

    static String ts() {
        return AllegionEngageServlet.getMessageTimestampForHMAC_AsString();
    }

    static HttpResponse<byte[]> call(String method, boolean https, String path, String authorization, String body) throws Exception {
        // The https flag picks both the scheme and the port; a null body is sent as no body.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create((https ? "https://localhost:" + httpsPort : "http://localhost:" + httpPort) + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (authorization != null) {
            b.header("Authorization", authorization);
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static HttpResponse<byte[]> lock(String method, String path, String externalId, String body) throws Exception {
        return call(method, true, path, lockToken(externalId, SITE_KEY), body);
    }

    static String text(HttpResponse<byte[]> r) {
        return new String(r.body(), StandardCharsets.UTF_8);
    }

    static String signedConfig(String externalId) throws Exception {
        // These values are what configReportStoresMacFirmwareSerialAndBattery reads back from the
        // door's aspects.
        EdgeDeviceParametersConfig config = gson.fromJson("{\"battV\":{\"main\":\"5.9\"},\"fwVer\":{\"main\":\"02.10.01\",\"lock\":\"01.00.07\","
                + "\"credRdr\":\"03.00.00\",\"mainBl\":\"01.01.01\",\"credRdrBl\":\"01.02.01\",\"ble\":\"04.00.01\",\"wifi\":\"05.00.02\","
                + "\"macAdr\":\"00:11:22:33:44:55\"},\"lockPrmtrs\":{\"lckSn\":\"NDE-0042\",\"mdl\":\"nde\"}}", EdgeDeviceParametersConfig.class);
        hmac(externalId).update(config, ts());
        return gson.toJson(config);
    }

    static String signedAudits(String externalId, String... events) throws Exception {
        EdgeDeviceAudits audits = new EdgeDeviceAudits();
        audits.audits = new ArrayList<>();
        for (String event : events) {
            audits.audits.add(audit(event));
        }
        hmac(externalId).update(audits, ts());
        return gson.toJson(audits);
    }

    static EdgeDeviceAudit audit(String event) {
        EdgeDeviceAudit audit = new EdgeDeviceAudit();
        audit.event = event;
        // Milliseconds are zeroed before the time is wrapped for the audit.
        audit.time = new EngageDateTime(new DateTime().withMillisOfSecond(0).toDate(), true, DateTimeZone.getDefault());
        return audit;
    }

    // ---- the database's side

    static <T> List<T> query(String hql, Object... params) {
        try (Session s = globals.dbMgr.openSession()) {
            org.hibernate.query.Query<?> q = s.createQuery(hql);
            for (int i = 0; i < params.length; i++) {
                // HQL positional parameters ?1, ?2 and so on are bound from index 1.
                q.setParameter(i + 1, params[i]);
            }
            @SuppressWarnings("unchecked")
            List<T> result = (List<T>) q.list();
            return result;
        }
    }

    static String aspect(int devUnid, DevAspect devAspect) {
        List<Object[]> rows = query("select s.data, s.cookedValue, s.commState from DevAspectState s where s.dev.unid = ?1 and s.devAspect = ?2", devUnid, devAspect);
        // Returns the first non-null of data, cookedValue and commState, or null when no row
        // exists; when all three are null, String.valueOf gives "null".
        return rows.isEmpty() ? null : String.valueOf(rows.get(0)[rows.get(0)[0] != null ? 0 : rows.get(0)[1] != null ? 1 : 2]);
    }

    /** the servlet commits after its reply is sent: waits (up to 20 s) until the database shows the outcome */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms and fails once 20 s pass without the condition holding.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "not in the database");
        }
    }

    static long evts(int devUnid, EvtCode evtCode) {
        // Counts the events of this code on this device by loading the matching rows.
        return query("from Evt e where e.evtDevRef.devUnid = ?1 and e.evtCode = ?2", devUnid, evtCode).size();
    }
}
