package z9.drivers.allegion.engage.sim.sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import z9.drivers.allegion.engage.AllegionEngageSamJsonApi;
import z9.drivers.allegion.engage.json.SamApiRegisterSite;
import z9.drivers.allegion.engage.json.SamApiUpdateSite;

/** The SAM simulator, started in-process over HTTPS, as a SAM client sees it. */
public class AllegionEngageSamSimTest {
    static AllegionEngageSamSim sim;
    static String base;
    static HttpClient client;
    static final Gson gson = AllegionEngageSamJsonApi.buildGson();

    /** Makes the simulator's keystore as the README's start does, when it is missing. */
    public static void ensureSimKeystore() throws Exception {
        File jks = new File("keys/z9.allegion.engage.sam.sim.jks");
        if (!jks.exists()) {
            jks.getParentFile().mkdirs();
            Process p = new ProcessBuilder("keytool", "-genkeypair", "-keystore", jks.getPath(), "-storepass", "changeit",
                    "-keypass", "changeit", "-alias", "sim", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "3650")
                    .inheritIO().start();
            assertEquals(0, p.waitFor());
        }
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static SSLContext trustAll() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        return ctx;
    }

    /** Starts the simulator as its main() does, on a free port. */
    public static AllegionEngageSamSim startSim(int port) throws Exception {
        ensureSimKeystore();
        AllegionEngageSamSim s = new AllegionEngageSamSim();
        s.start(Thread.currentThread().getThreadGroup(), port, new DefaultAllegionEngageSamSimPlan());
        return s;
    }

    @BeforeAll
    static void start() throws Exception {
        int port = freePort();
        sim = startSim(port);
        base = "https://localhost:" + port + "/engage/";
        client = HttpClient.newBuilder().sslContext(trustAll()).build();
    }

    @AfterAll
    static void stop() {
        sim.stop();
    }

    static HttpResponse<String> send(String method, String path, Object body) throws Exception {
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(gson.toJson(body));
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).method(method, publisher).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static JsonArray getArray(String path) throws Exception {
        HttpResponse<String> r = send("GET", path, null);
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonArray();
    }

    static String nameOfSite(String siteReference) throws Exception {
        for (var e : getArray("sites")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("SiteReference").getAsString().equals(siteReference)) {
                return o.get("Name").getAsString();
            }
        }
        return null;
    }

    @Test
    void lookupSiteSoftware() throws Exception {
        JsonArray a = getArray("lookup/sitesoftware");
        assertEquals("engage", a.get(0).getAsJsonObject().get("Key").getAsString());
        assertTrue(a.toString().contains("\"z9flex\""));
    }

    @Test
    void sitesThenRegisterThenRename() throws Exception {
        assertEquals("Test1", nameOfSite("51f17325-63f5-48be-824f-fc70a7d1374e"));

        SamApiRegisterSite register = new SamApiRegisterSite();
        register.siteName = "New Site";
        register.siteSoftwareKey = "z9flex";
        HttpResponse<String> r = send("POST", "sites/register", register);
        assertEquals(200, r.statusCode());
        String siteReference = gson.fromJson(r.body(), String.class);
        assertEquals("New Site", nameOfSite(UUID.fromString(siteReference).toString()));

        SamApiUpdateSite update = new SamApiUpdateSite();
        update.siteName = "Renamed Site";
        assertEquals(200, send("PUT", "sites/" + siteReference, update).statusCode());
        assertEquals("Renamed Site", nameOfSite(siteReference));
    }

    @Test
    void renameUnknownSiteIsNotFound() throws Exception {
        SamApiUpdateSite update = new SamApiUpdateSite();
        update.siteName = "x";
        assertEquals(404, send("PUT", "sites/" + UUID.randomUUID(), update).statusCode());
    }

    @Test
    void devicesOfASitePaged() throws Exception {
        String site = "devices/site/51f17325-63f5-48be-824f-fc70a7d1374e";
        JsonArray first = getArray(site + "?page=1&items=3");
        assertEquals(3, first.size());
        assertEquals("B10000000000446F", first.get(0).getAsJsonObject().get("SerialNumber").getAsString());
        JsonArray last = getArray(site + "?page=3&items=3");
        assertEquals(2, last.size());
        assertEquals("rck15", last.get(1).getAsJsonObject().get("DeviceType").getAsString());
    }

    @Test
    void firmwareListOfADeviceType() throws Exception {
        assertEquals(2, getArray("firmware/gwe").size());
        JsonArray second = getArray("firmware/gwe?page=2&items=1");
        assertEquals(1, second.size());
        assertEquals("01.62.06", second.get(0).getAsJsonObject().get("Version").getAsString());
        assertEquals(0, getArray("firmware/nosuchtype").size());
    }
}
