package z9.drivers.allegion.engage.websocket;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Plays an ENGAGE gateway (or RC lock) against the WebSocket server: gets a one-time password with a proof made from
 * the site key, connects with a subprotocol, answers each request of the driver from the replies set for its
 * "METHOD path" (404 when none is set), and records what the server sent.
 */
public class TestGateway implements WebSocket.Listener {
    public static final String GATEWAY = "engage.v1.gateway.allegion.com";
    public static final String RC = "engage.v1.edgedevice.allegion.com";

    private final HttpClient http;
    private final String baseUri;
    public final String serialNumber;
    /** "METHOD path" -> {status, messageBody} */
    public final Map<String, String[]> replies = new ConcurrentHashMap<>();
    /** the requests of the driver ({method, path, messageBody, ...}), in order */
    public final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    /** every message of the server but requests (the subscription, ...) */
    public final BlockingQueue<JsonObject> messages = new LinkedBlockingQueue<>();
    /** completes with "code reason" when the server closes */
    public final CompletableFuture<String> closed = new CompletableFuture<>();
    /**
     * Collects the parts of one text message until the last part; only onText touches it, and it
     * asks for one part at a time.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * Volatile because onOpen sets it on the client's thread while send may read it from a test
     * thread.
     */
    private volatile WebSocket webSocket;
    private final AtomicInteger eventIds = new AtomicInteger();
    /** the last answer sent: the next one is sent after it */
    private CompletableFuture<WebSocket> sending = CompletableFuture.completedFuture(null);

    /** @param baseUri e.g. "https://localhost:8443" */
    public TestGateway(HttpClient http, String baseUri, String serialNumber) {
        this.http = http;
        this.baseUri = baseUri;
        this.serialNumber = serialNumber;
    }

    /** a client that trusts the server certificates made from the root CA */
    public static HttpClient client(byte[] rootCaDer) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        // Only this root is trusted; the JDK's default CAs are not added, so servers with other
        // chains fail the handshake.
        trust.setCertificateEntry("root", CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(rootCaDer)));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers, so the client offers no certificate of its own.
        ssl.init(null, tmf.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(ssl).build();
    }

    /** base64 of "SN:hex:1", the hex of AES-CBC (zero IV) under the key over 16 random bytes and the serial's 16 bytes */
    public static String proof(String serialNumber, byte[] siteKey) throws Exception {
        // The first 16 bytes are random and the last 16 are the serial, giving two whole blocks as
        // NoPadding needs.
        byte[] plain = new byte[32];
        new SecureRandom().nextBytes(plain);
        // The serial must be 32 hex digits: fewer bytes make arraycopy throw, and an odd digit
        // count makes parseHex throw.
        System.arraycopy(HexFormat.of().parseHex(serialNumber), 0, plain, 16, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The site key must be 16, 24 or 32 bytes for AES.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(siteKey, "AES"), new IvParameterSpec(new byte[16]));
        // 32 bytes of ciphertext give 64 hex digits, so a 32-digit serial gives 99 characters
        // before base64.
        String text = serialNumber + ":" + HexFormat.of().formatHex(cipher.doFinal(plain)) + ":1";
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public HttpResponse<String> newCredentials(byte[] siteKey) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(baseUri + "/engage/newCredentials"))
                .POST(HttpRequest.BodyPublishers.ofString(proof(serialNumber, siteKey))).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    public TestGateway reply(String methodAndPath, String status, String messageBody) {
        replies.put(methodAndPath, new String[] { status, messageBody });
        return this;
    }

    /** opens the WebSocket with Basic auth "SN:password" */
    public TestGateway connect(String subprotocol, String password) {
        String auth = Base64.getEncoder().encodeToString((serialNumber + ":" + password).getBytes(StandardCharsets.UTF_8));
        webSocket = http.newWebSocketBuilder().subprotocols(subprotocol).header("Authorization", "Basic " + auth)
                .buildAsync(URI.create(baseUri.replaceFirst("^http", "ws") + "/engage/gateway"), this).join();
        return this;
    }

    /** the first request of the driver for "METHOD path", waiting up to 20 s for it */
    public JsonObject awaitRequest(String methodAndPath) throws InterruptedException {
        // Polls every 50 ms; iterating the copy-on-write list is unaffected by requests added
        // meanwhile. A request already returned is found again by the next call.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (JsonObject r : requests) {
                if (methodAndPath.equals(r.get("method").getAsString() + " " + r.get("path").getAsString())) {
                    return r;
                }
            }
        }
        throw new AssertionError("no request " + methodAndPath + " among " + requests);
    }

    public JsonObject awaitMessage() throws InterruptedException {
        // Null when no message arrives within 10 s.
        return messages.poll(10, TimeUnit.SECONDS);
    }

    public void close() {
        // Waits only until the close frame is sent; closed completes when the server answers.
        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
    }

    /** drops the connection without a close handshake */
    public void abort() {
        webSocket.abort();
    }

    /** the message bodies of the driver's requests for "METHOD path", in order */
    public List<String> bodies(String methodAndPath) {
        return requests.stream().filter(r -> methodAndPath.equals(r.get("method").getAsString() + " " + r.get("path").getAsString()))
                .map(r -> r.get("messageBody").getAsString()).toList();
    }

    /** sends an edge device's event: {"eventId":K,"event":{"eventType","source":"edgeDevice","deviceId","eventBody"}} */
    public void event(String eventType, String eventBody) {
        JsonObject event = new JsonObject();
        event.addProperty("eventType", eventType);
        event.addProperty("source", "edgeDevice");
        event.addProperty("deviceId", serialNumber);
        event.addProperty("eventBody", eventBody);
        JsonObject message = new JsonObject();
        // Ids start at 1 and rise by one with each event of this gateway.
        message.addProperty("eventId", eventIds.incrementAndGet());
        message.add("event", event);
        send(message);
    }

    /**
     * sendText may not be called again before the previous send completes, so each send waits on
     * the last; synchronized keeps two threads from chaining onto the same stage and dropping one.
     * Once a send fails the chain stays failed and later sends are skipped.
     */
    private synchronized void send(JsonObject message) {
        sending = sending.thenCompose(w -> webSocket.sendText(message.toString(), true));
    }

    @Override
    public void onOpen(WebSocket ws) {
        webSocket = ws;
        // Nothing is delivered until requested; onText asks for the next part after each one.
        ws.request(1);
    }

    @Override
    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        text.append(data);
        if (last) {
            JsonObject message = JsonParser.parseString(text.toString()).getAsJsonObject();
            text.setLength(0);
            // Only messages with both requestId and request are answered; everything else goes to
            // messages.
            if (message.has("requestId") && message.has("request")) {
                JsonObject request = message.getAsJsonObject("request");
                requests.add(request);
                // A request with no reply set gets status "404" and an empty body.
                String[] reply = replies.getOrDefault(request.get("method").getAsString() + " "
                        + request.get("path").getAsString(), new String[] { "404", "" });
                JsonObject response = new JsonObject();
                response.addProperty("status", reply[0]);
                response.addProperty("messageBody", reply[1]);
                JsonObject answer = new JsonObject();
                // The requestId is copied as the JSON element it was, so its type is kept.
                answer.add("requestId", message.get("requestId"));
                answer.add("response", response);
                send(answer);
            } else {
                messages.add(message);
            }
        }
        ws.request(1);
        // Null lets the client reuse data at once, which is fine because it was already copied
        // into text.
        return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
        // Only the first of onClose and onError sets closed; later calls change nothing.
        closed.complete(statusCode + " " + reason);
        return null;
    }

    @Override
    public void onError(WebSocket ws, Throwable error) {
        closed.complete("error " + error);
    }
}
