/*
 * Runs the SAM client, wrapped in its rate limiter, against a simulator started once for the whole
 * class. One test makes each call with a plain HTTP server that always answers 401. Each sam()
 * returns a client with its own new tracker. The tests use that to keep the number of calls per
 * client within what passes without waiting, except where a wait is the thing under test. The
 * shared HTTPS client trusts any certificate and skips hostname checks, so it can reach the
 * simulator on localhost.
 */
package z9.drivers.allegion.engage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import z9.drivers.allegion.engage.json.SamApiEngageDevice;
import z9.drivers.allegion.engage.json.SamApiEngageSite;
import z9.drivers.allegion.engage.json.SamApiRegisterSite;
import z9.drivers.allegion.engage.json.SamApiUpdateSite;
import z9.drivers.allegion.engage.json.enums.DeviceModel;
import z9.drivers.allegion.engage.sim.sam.AllegionEngageSamSim;
import z9.drivers.allegion.engage.sim.sam.AllegionEngageSamSimTest;
import z9.webserver.HttpStatusCodeException;

/** The SAM client through its rate-limiting wrapper, against the SAM simulator started in-process. */
public class RateLimitingAllegionEngageSamJsonApiTest {
    static AllegionEngageSamSim sim;
    static int port;
    static CloseableHttpClient httpclient;

    @BeforeAll
    static void start() throws Exception {
        // A free port is chosen first, and the same port is given both to the simulator and to
        // every client.
        port = AllegionEngageSamSimTest.freePort();
        sim = AllegionEngageSamSimTest.startSim(port);
        httpclient = HttpClients.custom().setSSLContext(AllegionEngageSamSimTest.trustAll())
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
    }

    @AfterAll
    static void stop() throws Exception {
        // The client is closed before the simulator is stopped.
        httpclient.close();
        sim.stop();
    }

    /** A client of the simulator with its own, fresh rate-limit tracker (two calls pass without waiting). */
    static RateLimitingAllegionEngageSamJsonApi sam() {
        RateLimitingAllegionEngageSamJsonApi sam =
                new RateLimitingAllegionEngageSamJsonApi(new AllegionEngageSamJsonApi("localhost", port, true, "key"));
        sam.bind(httpclient);
        return sam;
    }

    static String nameOfSite(RateLimitingAllegionEngageSamJsonApi sam, String siteReference) throws Exception {
        // Lists every site and returns the name of the first one whose reference matches, or null
        // if none does.
        for (SamApiEngageSite site : sam.sites()) {
            if (site.siteReference.equals(siteReference)) {
                return site.name;
            }
        }
        return null;
    }

    @Test
    void eachCallAgainstTheSimulator() throws Exception {
        // A new client is taken whenever the next steps would need more than two calls: the
        // register and the sites listing make two, and so do the update and the next listing.
        assertTrue(sam().lookupSiteSoftware().stream().anyMatch(s -> "z9flex".equals(s.key)));

        RateLimitingAllegionEngageSamJsonApi sam = sam();
        SamApiRegisterSite register = new SamApiRegisterSite();
        register.siteName = "New Site";
        register.siteSoftwareKey = "z9flex";
        String siteReference = sam.registerSite(register);
        assertEquals("New Site", nameOfSite(sam, siteReference));

        sam = sam();
        SamApiUpdateSite update = new SamApiUpdateSite();
        update.siteName = "Renamed Site";
        sam.updateSite(siteReference, update);
        assertEquals("Renamed Site", nameOfSite(sam, siteReference));

        // For this site the simulator returns two devices in this page, the second an RCK15.
        List<SamApiEngageDevice> lastPage = sam().devices(siteReference, 3, 3);
        assertEquals(2, lastPage.size());
        assertEquals(DeviceModel.RCK15, lastPage.get(1).deviceType);

        assertEquals("01.62.06", sam().firmware(DeviceModel.GWE, 2, 1).get(0).version);

        // The simulator refuses to delete the site, and the status 400 comes back as an
        // HttpStatusCodeException.
        HttpStatusCodeException e = assertThrows(HttpStatusCodeException.class, () -> sam().deleteSite(siteReference));
        assertEquals(400, e.getStatusCode());
    }

    @Test
    void aBurstWaitsForTheRateLimits() throws Exception {
        RateLimitingAllegionEngageSamJsonApi sam = sam();
        sam.sites();
        // The clock starts after the first call, so the second call is timed from there and cannot
        // wait for the first one.
        long start = System.currentTimeMillis(); // the 2/sec window starts when the first call is recorded
        sam.sites();
        long secondCall = System.currentTimeMillis() - start;
        sam.sites();
        // Subtracting secondCall from the elapsed time leaves the third call's own duration, which
        // must include the tracker's extra delay.
        long thirdCallWaited = System.currentTimeMillis() - start - secondCall;
        assertTrue(secondCall < 1000, "second call took " + secondCall + " ms");
        assertTrue(thirdCallWaited >= MultiRateLimitTracker.EXTRA_DELAY, "third call took " + thirdCallWaited + " ms");
    }

    @Test
    void a401StartsTheBlackoutAndCallsDuringItAreNotSent() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port. Every request is counted and answered 401 with
        // no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try (CloseableHttpClient plain = HttpClients.createDefault()) {
            RateLimitingAllegionEngageSamJsonApi sam = new RateLimitingAllegionEngageSamJsonApi(
                    new AllegionEngageSamJsonApi("localhost", server.getAddress().getPort(), false, "bad key"));
            sam.bind(plain);

            // The first call reaches the server, fails with 401, and starts the blackout.
            assertEquals(401, assertThrows(HttpStatusCodeException.class, sam::sites).getStatusCode());
            assertEquals(1, hits.get());

            // A different method during the blackout fails at once without being sent, so the hit
            // count stays at 1.
            HttpStatusCodeException e = assertThrows(HttpStatusCodeException.class, sam::lookupSiteSoftware);
            assertEquals("blackout active", e.getContent());
            assertEquals(1, hits.get());
            assertEquals(1, sam.getConsecutiveBlackouts()); // a skipped call neither extends nor restarts it
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
