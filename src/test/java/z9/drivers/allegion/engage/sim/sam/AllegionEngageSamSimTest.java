/*
 * Starts the SAM simulator once for the class, on a free local port, with a keystore made by
 * keytool if missing. It then sends requests to it over HTTPS, as a client would, with a
 * java.net.http client that accepts any server certificate. Request bodies are serialized with the
 * Gson that AllegionEngageSamJsonApi builds, so field names match that API's JSON. Tests check
 * status codes and the lengths of returned arrays. The start helpers are public and static,
 * callable from other classes.
 */
package z9.drivers.allegion.engage.sim.sam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import z9.drivers.allegion.engage.json.SamApiUpdateSite;

/** The SAM simulator, started in-process over HTTPS, as a SAM client sees it. */
public class AllegionEngageSamSimTest {
    static AllegionEngageSamSim sim;
    static String base;
    static HttpClient client;
    /**
     * Built by the API class, so requests use the same field naming as the real SAM client.
     */
    static final Gson gson = AllegionEngageSamJsonApi.buildGson();

    /** Makes the simulator's keystore as the README's start does, when it is missing. */
    public static void ensureSimKeystore() throws Exception {
        File jks = new File("keys/z9.allegion.engage.sam.sim.jks");
        // keytool runs only when the file is absent, so a keystore from an earlier run is reused.
        // The key it makes is self-signed for CN=localhost.
        if (!jks.exists()) {
            // The keys folder is created first so keytool has a folder to write into.
            jks.getParentFile().mkdirs();
            Process p = new ProcessBuilder("keytool", "-genkeypair", "-keystore", jks.getPath(), "-storepass", "changeit",
                    "-keypass", "changeit", "-alias", "sim", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "3650")
                    .inheritIO().start();
            // A nonzero keytool exit fails the setup before the simulator starts.
            assertEquals(0, p.waitFor());
        }
    }

    public static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed on return, so the port
        // is only free until something else binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static SSLContext trustAll() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Every check method is empty and no issuers are listed, so any certificate chain is
        // accepted. This lets the client reach a simulator whose self-signed certificate is in no
        // trust store.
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
        // The simulator runs in the current thread's group with the default plan, whose data the
        // tests below count on.
        s.start(Thread.currentThread().getThreadGroup(), port, new DefaultAllegionEngageSamSimPlan());
        return s;
    }

    @BeforeAll
    static void start() throws Exception {
        int port = freePort();
        sim = startSim(port);
        // base ends with "/engage/", so paths are appended without a leading slash.
        base = "https://localhost:" + port + "/engage/";
        client = HttpClient.newBuilder().sslContext(trustAll()).build();
    }

    @AfterAll
    static void stop() {
        sim.stop();
    }

    static HttpResponse<String> send(String method, String path, Object body) throws Exception {
        // A null body sends the method with no body; anything else is sent as its JSON form.
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(gson.toJson(body));
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).method(method, publisher).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static JsonArray getArray(String path) throws Exception {
        HttpResponse<String> r = send("GET", path, null);
        // The response body is the failure message, so a wrong status shows what the simulator
        // answered.
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonArray();
    }

    @Test
    void renameUnknownSiteIsNotFound() throws Exception {
        SamApiUpdateSite update = new SamApiUpdateSite();
        update.siteName = "x";
        // A random UUID names a site the simulator never created, so renaming it gives 404.
        assertEquals(404, send("PUT", "sites/" + UUID.randomUUID(), update).statusCode());
    }

    @Test
    void firmwareListUnpagedAndOfAnUnknownType() throws Exception {
        // The default plan lists two gwe firmware images in one unpaged array. An unknown type
        // gives an empty array rather than an error status.
        assertEquals(2, getArray("firmware/gwe").size());
        assertEquals(0, getArray("firmware/nosuchtype").size());
    }
}
