/*
 * Runs an HTTPS or plain HTTP Javalin server through which gateway and edge devices first obtain a
 * one-time password and then open an authenticated WebSocket that carries JSON requests, responses
 * and events. A device POSTs an encrypted payload to /engage/newCredentials. The payload is
 * decrypted with that device's site key and the serial number is checked; a random password is
 * then stored in pendingCredentials and returned. The WebSocket handshake must present that serial
 * number and password in Basic auth. This consumes the credential and registers a
 * GatewayConnection in connections, keyed by uppercase serial number. Callers send requests
 * through sendRequestAsync or sendRequestSync, which park a PendingRequest on the connection until
 * handleResponse completes it. A once-per-second task expires requests and credentials, pings idle
 * sockets and closes old or silent ones; join may only follow stop.
 */
package z9.drivers.allegion.engage.websocket

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.javalin.Javalin
import io.javalin.config.JavalinConfig
import io.javalin.http.Context
import io.javalin.websocket.WsConfig
import io.javalin.websocket.WsContext
import io.javalin.websocket.WsMessageContext
import java.io.File
import java.net.HttpURLConnection
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.websocket.api.Callback
import org.eclipse.jetty.websocket.api.StatusCode
import org.eclipse.jetty.websocket.api.exceptions.CloseException
import z9.config.AllegionEngageWebSocketDriverConfig
import z9.config.KeystoreConfig
import z9.daemon.Z9DaemonGlobals
import z9.drivers.DriverBase
import z9.drivers.allegion.engage.AllegionEngageCertificateBootstrap
import z9.drivers.allegion.engage.AllegionEngageKeystoreUtil
import z9.drivers.allegion.engage.AllegionEngageServlet
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.webserver.HttpStatusCodeException

/**
 * Shared logger, also used by the Jetty handlers and the Javalin exception handlers in this
 * package, so their lines appear under this publisher's logger name.
 */
internal val logger: Logger = LogManager.getLogger(AllegionEngageWebSocketPublisher::class.java)
/**
 * Default for both sendRequestAsync and sendRequestSync, so by default the timeout checker and the
 * blocking get wait the same 30 seconds.
 */
const val DEFAULT_REQUEST_TIMEOUT_MS: Long = 30000

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketPublisher : DriverBase(logger) {

    companion object {
        /**
         * Sec-WebSocket-Protocol values that handleWsConnect maps to ConnectionType.GATEWAY and
         * ConnectionType.RC; any other value, or no header at all, closes the socket with a
         * protocol error.
         */
        private const val SUBPROTOCOL_GATEWAY = "engage.v1.gateway.allegion.com"
        private const val SUBPROTOCOL_RC = "engage.v1.edgedevice.allegion.com"

        // Nominal ping liveness window (not the disconnect timeout).
        private const val DEFAULT_PING_INTERVAL_SECONDS = 30

        // Disconnect limit: close after this many ping intervals with no message from gateway.
        private const val DEFAULT_MAX_MISSED_PONGS = 3

        // Jetty WS idle timeout (seconds).
        @JvmStatic
        fun computeWsIdleTimeoutSeconds(pingIntervalSeconds: Int, maxMissedPongs: Int): Int {
            // With pinging disabled (zero or negative interval), the Jetty idle timeout is the
            // only liveness check, so a fixed 120 seconds is used.
            if (pingIntervalSeconds <= 0) {
                return 120
            }

            // Examples: an interval of 30 s with 3 missed pongs gives 90 + 30 = 120, so max keeps
            // 120; an interval of 60 s gives 180 + 60 = 240. The extra interval lets the ping
            // watchdog in checkTimeoutsImpl, which acts around watchdogSeconds, close the socket
            // before Jetty drops it for idleness.
            val watchdogSeconds = pingIntervalSeconds * maxMissedPongs

            // Add one extra ping interval so expiry always follows several missed pongs.
            return max(120, watchdogSeconds + pingIntervalSeconds)

        }

        /**
         * Pure decision used by checkTimeoutsImpl once per connection per cycle; the branch order
         * sets the priority. A connection already closing gets NONE, so it is not closed twice. An
         * over-age connection is closed gracefully even when it is also unresponsive. ABRUPT needs
         * pinging enabled: for example, outstandingPings 3 with maxMissedPongs 3 gives ABRUPT,
         * while 2 gives NONE.
         */
        @JvmStatic
        fun decideCloseAction(
            closeRequested: Boolean,
            connectionAgeMs: Long,
            maxConnectionAgeMs: Long,
            pingEnabled: Boolean,
            outstandingPings: Int,
            maxMissedPongs: Int
        ): CloseAction = when {
            closeRequested -> CloseAction.NONE
            connectionAgeMs >= maxConnectionAgeMs -> CloseAction.GRACEFUL
            pingEnabled && outstandingPings >= maxMissedPongs -> CloseAction.ABRUPT
            else -> CloseAction.NONE
        }

        /**
         * Builds the Jetty server-side TLS factory. An in-memory keystore takes precedence;
         * otherwise Jetty reads the file at keystorePath itself. One password is used both to open
         * the keystore and to unlock its private key, so the two must match.
         */
        fun createSslContextFactory(
            keyStore: KeyStore?,
            keystorePath: String,
            keystorePassword: String
        ): SslContextFactory.Server {
            val sslContextFactory = SslContextFactory.Server()
            if (keyStore != null) {
                sslContextFactory.keyStore = keyStore
            } else {
                sslContextFactory.keyStorePath = keystorePath
            }
            sslContextFactory.setKeyStorePassword(keystorePassword)
            sslContextFactory.setKeyManagerPassword(keystorePassword)
            return sslContextFactory
        }
    }

    /**
     * Set by run and cleared by stop; null before run.
     */
    private var app: Javalin? = null
    /**
     * Read from the daemon config in run; every reader falls back to built-in defaults when it, or
     * one of its fields, is null.
     */
    private var config: AllegionEngageWebSocketDriverConfig? = null
    /**
     * Single-thread scheduler that runs checkTimeouts; stop shuts it down and join waits for it.
     */
    private var timeoutExecutor: ScheduledExecutorService? = null
    /**
     * Source of the 32 random bytes behind each temporary password issued by handleNewCredentials.
     */
    private val secureRandom = SecureRandom()

    /**
     * Written by stop and read by join, possibly on another thread, hence volatile; join refuses
     * to wait unless it is true.
     */
    @Volatile
    private var stopping = false

    // Pending credentials: serialNumber -> TempCredential
    private val pendingCredentials = ConcurrentHashMap<String, TempCredential>()

    // Active gateway connections: serialNumber -> GatewayConnection
    private val connections = ConcurrentHashMap<String, GatewayConnection>()

    // Callbacks the integration layer implements
    var onGatewayConnected: ((GatewayConnection) -> Unit)? = null
    /**
     * Receives only the serial number, because handleWsClose calls it after removing the
     * connection from connections. It is not called for a connection that was replaced by a newer
     * one from the same device.
     */
    var onGatewayDisconnected: ((String) -> Unit)? = null
    /**
     * Called with every raw text frame from a registered connection before parsing, including
     * frames that later fail to parse.
     */
    var onMessageReceived: ((GatewayConnection, String) -> Unit)? = null
    /**
     * Called for every well-formed response after any pending future is completed, including
     * responses whose requestId has no pending entry.
     */
    var onResponseReceived: ((GatewayConnection, GatewayResponse) -> Unit)? = null
    /**
     * Called only for events that pass handleEvent's checks on the eventId, the event object and
     * Audit bodies.
     */
    var onEventReceived: ((GatewayConnection, GatewayEvent) -> Unit)? = null

    // Site key provider: serialNumber -> oemKey bytes
    var siteKeyProvider: ((String) -> ByteArray?)? = null

    // Log prefix provider: serialNumber -> log prefix string
    // Returns e.g. "[20200739] " or "[20200739 Building 2] " based on device configuration
    var logPrefixProvider: ((String) -> String)? = null

    /**
     * Used by buildRequestJson to serialize outgoing request envelopes.
     */
    private val gson: Gson = Gson()

    /**
     * Reads the config, prepares the certificate when HTTPS is on, starts the timeout checker, and
     * then builds and starts the Javalin server. The config must be stored before Javalin.create,
     * because configureJavalinRoutes reads it to set the WebSocket idle timeout.
     */
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.daemonGlobals = daemonGlobals
        this.config = daemonGlobals.daemonConfig.allegionEngageWebSocketDriverConfig

        // Each setting falls back to a built-in default when the config section or the field is
        // absent, for example port 443 with HTTPS on.
        val port = config?.port ?: 443
        val useHttps = config?.useHttps ?: true
        val hostname = config?.hostname
        val keystorePath = config?.keystorePath ?: "keys/allegion_engage/allegion_engage_websocket.jks"
        val keystorePassword = config?.keystorePassword ?: "changeit"
        val allegionEngageWebServicePublisherConfig = daemonGlobals.daemonConfig.allegionEngageWebServicePublisherConfig
        // The root CA folder override comes from the web-service publisher's config rather than
        // this publisher's. It is applied before ensureInitialized reads getRootCaDerFolder.
        val rootCaDerFolderOverride: String? = allegionEngageWebServicePublisherConfig?.rootCaDerFolder

        logger.info("Starting AllegionEngageWebSocketPublisher on port $port, useHttps=$useHttps" +
            if (!hostname.isNullOrBlank()) ", hostname=$hostname" else "")

        if (!rootCaDerFolderOverride.isNullOrBlank()) {
            AllegionEngageServlet.setRootCaDerFolder(File(rootCaDerFolderOverride))
        }

        if (useHttps) {
            // Register cert requirements BEFORE the one-time init of the shared cert.
            val keystoreConfig = KeystoreConfig()
            // This KeystoreConfig describes the WebSocket keystore file and password, and it is
            // passed to ensureInitialized whether or not a hostname is set.
            keystoreConfig.keystore = keystorePath
            keystoreConfig.keystorePassword = keystorePassword

            // Register config-specified SANs from the first HTTPS webServicePublisherConfig listener
            val wsConfig = daemonGlobals.daemonConfig.allegionEngageWebServicePublisherConfig
            if (wsConfig != null) {
                for (wsc in wsConfig.webServerConfigs) {
                    // Only the first listener that uses HTTPS on a positive port is registered,
                    // and the break skips any later ones; with no such listener, nothing is added
                    // here.
                    if (wsc.isUseHttps && wsc.listenPort > 0) {
                        AllegionEngageCertificateBootstrap.registerAdditionalKeystore(wsc.keystoreConfig, null)
                        break
                    }
                }
            }

            // Register WebSocket keystore with all its requirements
            if (!hostname.isNullOrBlank()) {
                // Without a hostname, the WebSocket keystore is not registered as an additional
                // keystore; the bootstrap learns of it only through the ensureInitialized call
                // below.
                AllegionEngageCertificateBootstrap.registerAdditionalKeystore(keystoreConfig, hostname)
            }

            // Now initialize the shared cert
            AllegionEngageCertificateBootstrap.ensureInitialized(
                AllegionEngageServlet.getRootCaDerFolder(), AllegionEngageServlet.ROOT_CA_DER, keystoreConfig, null, null)

            logger.info("Using initialized keystore: $keystorePath")
        }

        // Start timeout checker
        val executor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(threadGroup, r, "AllegionEngageWebSocket-Timeout").apply { isDaemon = true }
        }
        // Stored so that stop can shut the executor down and join can wait for it. The thread is a
        // daemon in the driver's thread group, so it does not keep the JVM alive.
        timeoutExecutor = executor
        // The first pass runs after one second and then every second after that. With a single
        // thread, passes never overlap, and a slow pass only delays the next one.
        executor.scheduleAtFixedRate(::checkTimeouts, 1000, 1000, TimeUnit.MILLISECONDS)

        if (useHttps) {
            // Try to get keystore from memory first (from bootstrap), fall back to path
            val keyStore = AllegionEngageCertificateBootstrap.getKeyStore(File(keystorePath).absolutePath)
            if (keyStore == null) {
                logger.warn("In-memory keystore not available, falling back to file path: $keystorePath")
            }

            val sslContextFactory = createSslContextFactory(keyStore, keystorePath, keystorePassword)

            // Create HTTP config for secure connections with SNI check disabled
            val httpsConfig = HttpConfiguration().apply {
                secureScheme = "https"
                securePort = port
                addCustomizer(SecureRequestCustomizer().apply {
                    // Turning off the SNI host check stops Jetty's SecureRequestCustomizer from
                    // rejecting requests whose host does not match the served certificate, for
                    // example devices that connect by IP address.
                    isSniHostCheck = false
                })
            }

            app = Javalin.create { javalinConfig ->
                javalinConfig.startup.showJavalinBanner = false
                javalinConfig.jetty.port = port
                // TLS is terminated by SslConnectionFactory and handed to an HTTP/1.1 factory
                // built from httpsConfig, so WebSocket upgrades run over HTTP/1.1 on this
                // connector.
                javalinConfig.jetty.addConnector { server, _ ->
                    // Create SslConnectionFactory with HTTP/1.1 as the next protocol
                    val sslConnectionFactory = SslConnectionFactory(sslContextFactory, "http/1.1")
                    val httpConnectionFactory = HttpConnectionFactory(httpsConfig)

                    ServerConnector(server, sslConnectionFactory, httpConnectionFactory).apply {
                        this.port = port
                    }
                }
                javalinConfig.jetty.modifyServer { server ->
                    val nullUriGuard = NullUriGuardHandler()
                    val existingHandler = server.handler
                    // Handler.Sequence calls its handlers in order until one returns true. The
                    // guard therefore sees every request first and either answers 400 itself or
                    // returns false to let the existing Javalin handler run.
                    server.handler = if (existingHandler != null) Handler.Sequence(nullUriGuard, existingHandler) else nullUriGuard
                }
                configureJavalinRoutes(javalinConfig)
            }
            logger.info("Configured HTTPS server with keystore: $keystorePath")
        } else {
            // Plain HTTP mode
            app = Javalin.create { javalinConfig ->
                javalinConfig.startup.showJavalinBanner = false
                javalinConfig.jetty.modifyServer { server ->
                    val wsUpgradeLogger = WsUpgradeLoggingHandler()
                    val existingHandler = server.handler
                    // In plain HTTP mode, the handler placed ahead of Javalin's only logs upgrade
                    // requests and always passes them on.
                    server.handler = if (existingHandler != null) Handler.Sequence(wsUpgradeLogger, existingHandler) else wsUpgradeLogger
                }
                configureJavalinRoutes(javalinConfig)
            }
        }

        app?.start(port)
        logger.info("AllegionEngageWebSocketPublisher started on port $port (${if (useHttps) "HTTPS" else "HTTP"})")
    }

    /**
     * Called from inside each Javalin.create block, so the idle timeout, routes and exception
     * handlers are the same in HTTPS and HTTP modes.
     */
    private fun configureJavalinRoutes(javalinConfig: JavalinConfig) {
        configureWebSocketIdleTimeout(javalinConfig)

        // HTTP routes - use explicit paths
        javalinConfig.routes.get("/engage/health-check") { ctx -> handleHealthCheck(ctx) }
        javalinConfig.routes.post("/engage/newCredentials") { ctx -> handleNewCredentials(ctx) }

        // WebSocket routes - register both paths
        javalinConfig.routes.ws("/engage/gateway") { ws -> configureWebSocket(ws) }
        // Both WebSocket paths share one set of handlers, so a device may connect on either path
        // and is treated the same.
        javalinConfig.routes.ws("/engage/wss") { ws -> configureWebSocket(ws) }

        // Javalin picks the most specific registered exception type. An HttpStatusCodeException
        // keeps its own status code, while any other exception becomes a 500 from
        // UnhandledExceptionHandler.
        javalinConfig.routes.exception(HttpStatusCodeException::class.java, HttpStatusCodeExceptionHandler)
        javalinConfig.routes.exception(Exception::class.java, UnhandledExceptionHandler)
        javalinConfig.routes.error(404) { ctx ->
            val type = ctx.method()
            val path = ctx.path()
            val ip = ctx.ip()
            val userAgent = ctx.userAgent() ?: "(none)"
            logger.info("Unhandled request: $type $path from $ip User-Agent=$userAgent")
            ctx.status(404).result("Not found")
        }
    }

    /**
     * Order matters. stopping is set first so a concurrent join can proceed. Pending futures are
     * failed before the server closes their sockets, and the executor is shut down so no further
     * timeout pass starts.
     */
    override fun stop() {
        logger.info("Stopping AllegionEngageWebSocketPublisher")
        stopping = true

        // Fail all pending requests so callers blocked in sendRequestSync or
        // sendRequestAsync().get() unblock immediately instead of hanging until
        // their individual timeout fires.
        for (connection in connections.values) {
            for (pending in connection.pendingRequests.values) {
                // CompletableFuture.get rethrows a CancellationException directly instead of
                // wrapping it in ExecutionException, so blocked sendRequestSync callers receive it
                // as is.
                pending.future.completeExceptionally(CancellationException("Publisher stopping"))
            }
            connection.pendingRequests.clear()
        }

        // shutdownNow interrupts a running pass and drops the scheduled repetitions; join later
        // waits for the thread to end.
        timeoutExecutor?.shutdownNow()

        app?.stop()
        app = null
        // pendingCredentials lives only in memory, so after a restart a device must request a new
        // credential before it can connect.
        connections.clear()
        pendingCredentials.clear()
    }

    /**
     * Wait for the timeout executor to terminate after [stop] is called.
     * Must call stop() first; throws IllegalStateException otherwise.
     */
    override fun join(millis: Int) {
        if (!stopping) {
            throw IllegalStateException("Not stopping")
        }
        // The boolean returned by awaitTermination is not checked. timeoutExecutor is nulled
        // either way, so a second join does not wait again.
        timeoutExecutor?.awaitTermination(millis.toLong(), TimeUnit.MILLISECONDS)
        timeoutExecutor = null
    }

    /**
     * A ScheduledExecutorService cancels a periodic task that throws, so every exception is caught
     * here to keep later cycles running.
     */
    private fun checkTimeouts() {
        try {
            checkTimeoutsImpl()
        } catch (e: Exception) {
            logger.error("checkTimeouts: unexpected error (will retry on next cycle)", e)
        }
    }

    /**
     * Makes three passes using one clock reading: it expires pending requests, purges stale
     * temporary credentials, then pings idle connections and closes old or silent ones.
     */
    private fun checkTimeoutsImpl() {
        val now = System.currentTimeMillis()
        // Copied to a list so that connections registering or closing on Jetty threads during the
        // pass do not disturb the iteration; the list may still hold a connection that has just
        // been removed.
        val connectionSnapshot = connections.values.toList()

        // Group 1: Check for timed-out requests
        for (connection in connectionSnapshot) {
            // The comparison is strictly greater. A request created at 1,000 with timeoutMs 30,000
            // survives a pass at 31,000 and expires at 31,001 or later. Since passes run once a
            // second, a request can outlive its timeout by up to about a second.
            val timedOut = connection.pendingRequests.entries.filter { (_, pending) ->
                now - pending.createdAt > pending.timeoutMs
            }
            for ((requestId, pending) in timedOut) {
                // Removed before completing, so a response that arrives afterwards finds no entry
                // and is logged as unknown, although onResponseReceived still sees it.
                connection.pendingRequests.remove(requestId)
                pending.future.completeExceptionally(
                    TimeoutException("Request $requestId timed out after ${pending.timeoutMs}ms"))
                logger.warn("${connection.logPrefix}Request $requestId timed out")
            }
        }

        // Group 2: Clean up expired temporary credentials
        val credentialTtlMs = (config?.credentialTtlSeconds ?: 86400) * 1000L // Default 24 hours
        // Multiplying by 1000L makes the product a Long, so large configured TTLs do not overflow
        // Int; the 86,400-second default becomes 86,400,000 ms.
        val expiredCredentials = pendingCredentials.entries.filter { (_, cred) ->
            now - cred.createdAt > credentialTtlMs
        }
        for ((serialNumber, cred) in expiredCredentials) {
            pendingCredentials.remove(serialNumber)
            val ageSeconds = (now - cred.createdAt) / 1000
            val prefix = logPrefixProvider?.invoke(serialNumber) ?: "[$serialNumber] "
            logger.info("${prefix}Removed expired pending credential (age: ${ageSeconds}s, ttl: ${credentialTtlMs / 1000}s)")
        }

        // Group 3: Liveness check — send periodic pings and close connections that have
        // gone quiet for too long.
        //
        // Close conditions (any one triggers close):
        //  1. Maximum connection age reached (default 23 hours).
        //     Closed gracefully (status 1000) so the gateway re-authenticates.
        //  2. Outstanding pings reach maxMissedPongs without any message arriving.
        //     Pings are sent after a period of inactivity. If no message arrives
        //     within maxMissedPongs intervals, the gateway is unresponsive — abruptly
        //     disconnect to force a fresh WebSocket handshake.
        //     Any inbound message (including commandResponse or Text) resets outstandingPings = 0.
        // Per-connection close decisions are made by decideCloseAction() (companion);
        // we collect them here and apply the close below.
        val maxConnectionAgeMs = (config?.maxConnectionAgeSeconds_NullSafe ?: 82800) * 1000L
        // Each pair holds a connection and true for a graceful close or false for an abrupt
        // disconnect. The closes are applied only after every decision has been made.
        val connectionsToClose = mutableListOf<Pair<GatewayConnection, Boolean>>()
        // A zero or negative interval disables pinging. pingEnabled is then false, so
        // decideCloseAction never returns ABRUPT and no ping is sent, leaving the age limit and
        // the Jetty idle timeout.
        val pingIntervalMs = (config?.pingIntervalSeconds_NullSafe ?: DEFAULT_PING_INTERVAL_SECONDS) * 1000L
        val maxMissedPongs = config?.maxMissedPongs_NullSafe ?: DEFAULT_MAX_MISSED_PONGS

        for (connection in connectionSnapshot) {
            val action = decideCloseAction(
                closeRequested = connection.closeRequested,
                connectionAgeMs = now - connection.connectedAt,
                maxConnectionAgeMs = maxConnectionAgeMs,
                pingEnabled = pingIntervalMs > 0,
                outstandingPings = connection.outstandingPings,
                maxMissedPongs = maxMissedPongs)

            when (action) {
                CloseAction.GRACEFUL -> {
                    val connectionAge = now - connection.connectedAt
                    val ageHours = connectionAge / 3_600_000
                    val ageMinutes = (connectionAge % 3_600_000) / 60_000
                    logger.info("${connection.logPrefix}WebSocket: exceeded max connection age (${ageHours}h ${ageMinutes}m), closing for re-auth")
                    // Marked before the close is attempted, so later cycles return NONE for this
                    // connection while the close completes, and no pings are sent to it.
                    connection.closeRequested = true
                    connectionsToClose.add(Pair(connection, true)) // graceful close
                }
                CloseAction.ABRUPT -> {
                    // Unified watchdog: no message from the gateway across maxMissedPongs
                    // ping intervals. Abruptly disconnect so the device must complete a
                    // fresh WebSocket handshake.
                    logger.warn("${connection.logPrefix}WebSocket: no message received from gateway across $maxMissedPongs pings " +
                        "(${(now - connection.lastActivity) / 1000}s since last message), disconnecting")
                    connection.closeRequested = true
                    connectionsToClose.add(Pair(connection, false)) // disconnect
                }
                CloseAction.NONE -> {
                    // Send a keepalive ping if the connection has been idle for a full interval.
                    // Pings are sent at most once per interval so we don't flood the gateway.
                    if (pingIntervalMs > 0 && !connection.closeRequested) {
                        // Both conditions must hold. With a 30-second interval and the last
                        // message at t=0, pings go out at about t=30, 60 and 90, raising
                        // outstandingPings to 1, 2 and 3, and the pass at t=91 closes the socket
                        // abruptly. Any message in between resets lastActivity and the count
                        // through handleWsMessage.
                        val timeSinceActivity = now - connection.lastActivity
                        val timeSinceLastPing = now - connection.lastPingSent
                        if (timeSinceActivity >= pingIntervalMs && timeSinceLastPing >= pingIntervalMs) {
                            try {
                                val pingPayload = ByteBuffer.wrap("ping".toByteArray(Charsets.UTF_8))
                                connection.session.sendPing(pingPayload)
                                // lastPingSent and outstandingPings change only after sendPing
                                // returns without throwing. A failed send therefore neither counts
                                // toward the watchdog nor delays a retry on the next pass.
                                connection.lastPingSent = now
                                connection.outstandingPings++
                                logger.debug("${connection.logPrefix}WebSocket: Sent ping (outstanding: ${connection.outstandingPings})")
                            } catch (e: Exception) {
                                logger.warn("${connection.logPrefix}WebSocket: Failed to send ping: $e")
                            }
                        }
                    }
                }
            }
        }

        // A graceful close sends a normal (1000) close frame with a reason. An abrupt one uses
        // Jetty's Session.disconnect, which drops the connection without a close handshake. Errors
        // are only logged, since the socket may already be gone.
        for ((connection, graceful) in connectionsToClose) {
            try {
                if (graceful) {
                    connection.session.session.close(StatusCode.NORMAL, "Connection limit exceeded", Callback.NOOP)
                } else {
                    connection.session.session.disconnect()
                }
            } catch (e: Exception) {
                logger.debug("${connection.logPrefix}Error closing connection: $e")
            }
        }
    }

    /**
     * Returns 503 when the daemon's health check handler is missing or reports anything but 200,
     * or when the TLS keystore does not match the root CA or cannot be compared; otherwise it
     * returns 200 with an empty body. The certificate comparison runs only when keystorePath is
     * configured. It prefers the bootstrap's in-memory keystore and root CA bytes, and otherwise
     * reads both from files.
     */
    private fun handleHealthCheck(ctx: Context) {
        val healthCheckHandler = daemonGlobals?.healthCheckHandler
        if (healthCheckHandler == null) {
            logger.warn("Health check called but healthCheckHandler is null")
            ctx.status(503).result("Health check handler not available")
            return
        }
        val statusCode = healthCheckHandler.handleGetHealthCheck(logger)
        if (statusCode != HttpURLConnection.HTTP_OK) {
            ctx.status(503).result("Health check failed with status: $statusCode")
            return
        }

        // Compare the keystore with the root CA.
        val keystorePath = config?.keystorePath
        // The password is used only by the file-based comparison below.
        val keystorePassword = config?.keystorePassword ?: "changeit"
        if (keystorePath != null) {
            val rootDerBytes = AllegionEngageCertificateBootstrap.getRootCaDerBytes()
            val inMemoryKs = AllegionEngageCertificateBootstrap.getKeyStore(File(keystorePath).absolutePath)
            // Both the root CA bytes and the in-memory keystore are needed for the in-memory
            // comparison; if either is missing, the file-based path is used instead.
            if (rootDerBytes != null && inMemoryKs != null) {
                try {
                    if (!AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(inMemoryKs, rootDerBytes)) {
                        logger.error("Health check FAILED: in-memory keystore does not match root CA DER. " +
                            "keystore=$keystorePath")
                        ctx.status(503).result("Certificate mismatch: keystore does not match root CA")
                        return
                    }
                } catch (e: Exception) {
                    logger.error("Health check FAILED: certificate consistency check error: $e")
                    ctx.status(503).result("Certificate consistency check error")
                    return
                }
            } else {
                // Fallback: read from files (e.g., external keystores not managed by bootstrap)
                val keystoreFile = File(keystorePath)
                val rootDerFile = File(AllegionEngageServlet.getRootCaDerFolder(), AllegionEngageServlet.ROOT_CA_DER)
                // If either file is missing, no comparison is made and the request falls through
                // to 200.
                if (keystoreFile.exists() && rootDerFile.exists()) {
                    try {
                        if (!AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(
                                keystoreFile, keystorePassword, rootDerFile)) {
                            logger.error("Health check FAILED: keystore does not match root CA DER. " +
                                "keystore=$keystorePath rootca=${rootDerFile.absolutePath}")
                            ctx.status(503).result("Certificate mismatch: keystore does not match root CA")
                            return
                        }
                    } catch (e: Exception) {
                        logger.error("Health check FAILED: certificate consistency check error: $e")
                        ctx.status(503).result("Certificate consistency check error")
                        return
                    }
                }
            }
        }

        ctx.status(200).result("")
    }

    /**
     * Expects the body to be Base64 of "SN:encryptedHex:version". The hex payload is decrypted
     * with the key that siteKeyProvider returns for SN, and plaintext bytes 16 to 31, written as
     * hex, must equal SN. On success, a fresh random password is stored as the pending credential
     * for SN and returned as the body, and handleWsConnect accepts it once. Failures answer 400
     * for malformed input, 403 for an unknown device or failed decryption, 415 for a serial
     * mismatch and 500 for anything unexpected.
     */
    private fun handleNewCredentials(ctx: Context) {
        // Stays empty until the serial number is parsed, so early failures are logged without a
        // prefix.
        var logPrefix = ""
        try {
            val ip = ctx.ip()
            val userAgent = ctx.userAgent() ?: "(none)"
            logger.debug("handleNewCredentials: from $ip User-Agent=$userAgent")

            val body = ctx.body()
            if (body.isBlank()) {
                logger.warn("${logPrefix}handleNewCredentials: Empty request body")
                ctx.status(400).result("Empty request body")
                return
            }

            val decoded = try {
                // Base64.getDecoder is the strict basic decoder, so whitespace or a trailing
                // newline in the body makes decode throw, which answers 400.
                String(Base64.getDecoder().decode(body), Charsets.UTF_8)
            } catch (e: Exception) {
                logger.warn("${logPrefix}handleNewCredentials: Invalid base64 body")
                ctx.status(400).result("Invalid base64 encoding")
                return
            }

            // Fields past the third are ignored; for example, "SN:AB12:1:x" still yields version
            // "1".
            val parts = decoded.split(":")
            if (parts.size < 3) {
                logger.warn("${logPrefix}handleNewCredentials: Invalid format, expected SN:payload:version")
                ctx.status(400).result("Invalid format")
                return
            }

            // Uppercased to match the key that handleWsConnect uses when it looks up the
            // credential.
            val serialNumber = parts[0].uppercase()
            val encryptedPayloadHex = parts[1]
            val version = parts[2]
            logPrefix = logPrefixProvider?.invoke(serialNumber) ?: "[$serialNumber] "
            logger.debug("${logPrefix}handleNewCredentials: version=$version")

            val siteKeyBytes = siteKeyProvider?.invoke(serialNumber)
            if (siteKeyBytes == null) {
                logger.warn("${logPrefix}handleNewCredentials: No site key found")
                ctx.status(403).result("Unknown device")
                return
            }

            val payloadBytes = try {
                // An odd-length hex string makes hexStringToByteArray read past its end and throw,
                // which answers 400.
                hexStringToByteArray(encryptedPayloadHex)
            } catch (e: Exception) {
                logger.warn("${logPrefix}handleNewCredentials: Invalid hex payload")
                ctx.status(400).result("Invalid payload encoding")
                return
            }

            val decryptedPayload = try {
                // Throws, and so answers 403, when the payload is not a multiple of 16 bytes (32
                // hex characters) or the key is not 16, 24 or 32 bytes long. A wrong key of valid
                // length does not throw; it yields garbage that fails the serial check below with
                // 415.
                decryptAesCbc(payloadBytes, siteKeyBytes)
            } catch (e: Exception) {
                logger.warn("${logPrefix}handleNewCredentials: Decryption failed", e)
                ctx.status(403).result("Decryption failed")
                return
            }

            // With NoPadding the plaintext is as long as the ciphertext, so the hex payload needs
            // at least 64 hex characters to get past this check.
            if (decryptedPayload.size < 32) {
                logger.warn("${logPrefix}handleNewCredentials: Decrypted payload too short")
                ctx.status(400).result("Invalid payload")
                return
            }

            // Bytes 16 to 31 become 32 lowercase hex characters, which are uppercased here. Only a
            // serial number written as 32 hex digits can therefore match; for example, plaintext
            // bytes 0x0A 0xFF … give "0AFF…".
            val extractedSnHex = byteArrayToHexString(decryptedPayload.copyOfRange(16, 32)).uppercase()
            logger.debug("${logPrefix}handleNewCredentials: SN comparison - extracted=$extractedSnHex, provided=$serialNumber")
            if (!extractedSnHex.equals(serialNumber, ignoreCase = true)) {
                logger.warn("${logPrefix}handleNewCredentials: Serial number mismatch - extracted=$extractedSnHex, provided=$serialNumber")
                ctx.status(415).result("Serial number mismatch")
                return
            }

            // 32 random bytes encode to a 44-character Base64 string ending in one "=", and this
            // string is the password the device must present.
            val passwordBytes = ByteArray(32)
            secureRandom.nextBytes(passwordBytes)
            val passwordBase64 = Base64.getEncoder().encodeToString(passwordBytes)

            // One pending credential per serial number: issuing again overwrites the earlier one,
            // which can then no longer be used. It lasts until a WebSocket connect consumes it or
            // checkTimeoutsImpl drops it after the TTL.
            pendingCredentials[serialNumber] = TempCredential(serialNumber, passwordBase64, siteKeyBytes)
            logger.info("${logPrefix}handleNewCredentials: Issued credential")
            ctx.status(200).result(passwordBase64)

        } catch (e: Exception) {
            logger.error("${logPrefix}handleNewCredentials: Unexpected error", e)
            ctx.status(500).result("Internal error")
        }
    }

    /**
     * Set the Jetty WS idle timeout so it never expires before the ping watchdog
     * (ping interval * maxMissedPongs, plus one more interval, at least 120 seconds).
     *
     * If the ping interval is 0 (ping disabled), a 120-second idle timeout is used.
     */
    private fun configureWebSocketIdleTimeout(javalinConfig: JavalinConfig) {
        // Uses the same defaults as checkTimeoutsImpl, so the idle timeout matches the watchdog
        // actually in use; run must have stored config before this is called.
        val pingIntervalSeconds = config?.pingIntervalSeconds_NullSafe ?: DEFAULT_PING_INTERVAL_SECONDS
        val maxMissedPongs = config?.maxMissedPongs_NullSafe ?: DEFAULT_MAX_MISSED_PONGS
        val idleTimeoutSeconds = computeWsIdleTimeoutSeconds(pingIntervalSeconds, maxMissedPongs)

        // Applied to Jetty's WebSocket factory, so it covers every session on both WebSocket
        // paths.
        javalinConfig.jetty.modifyWebSocketServletFactory { factory ->
            factory.setIdleTimeout(Duration.ofSeconds(idleTimeoutSeconds.toLong()))
        }

        if (pingIntervalSeconds > 0) {
            logger.info("WebSocket idle timeout set to ${idleTimeoutSeconds}s (ping every ${pingIntervalSeconds}s, " +
                "watchdog closes after $maxMissedPongs missed at ~${pingIntervalSeconds * maxMissedPongs}s)")
        } else {
            logger.info("WebSocket idle timeout set to ${idleTimeoutSeconds}s " +
                "(keepalive ping disabled, so the idle timeout is the only liveness check)")
        }
    }

    /**
     * Connections are identified by comparing the Javalin context with each registered
     * connection's session, a linear scan over connections.
     */
    private fun configureWebSocket(ws: WsConfig) {
        ws.onConnect { ctx -> handleWsConnect(ctx) }
        ws.onMessage { ctx -> handleWsMessage(ctx) }
        ws.onClose { ctx -> handleWsClose(ctx) }
        ws.onError { ctx ->
            val connection = connections.values.firstOrNull { it.session == ctx }
            val logPrefix = connection?.logPrefix ?: ""
            val e: Throwable? = ctx.error()
            // A CloseException, which isCommonException treats as common, is logged at info
            // without a stack trace; anything else is logged at error with one.
            if (isCommonException(e)) {
                logger.info("${logPrefix}WebSocket: $e")
            } else {
                logger.error("${logPrefix}WebSocket: $e", e)
            }
        }
    }

    /**
     * Runs after the WebSocket upgrade, so a rejection closes an already open socket. The
     * subprotocol is checked first, closing with a protocol error if it is missing or unknown.
     * Then Basic auth "SN:password" is checked against the one-time credential from
     * handleNewCredentials, closing with a policy violation on any failure. A match consumes the
     * credential, registers the connection under SN, replaces any earlier connection from that
     * device, sends the event subscription and only then calls onGatewayConnected.
     */
    private fun handleWsConnect(ctx: WsContext) {
        val connectionName = ctx.session.remoteSocketAddress.toString() // For logging purposes
        val requestUri = ctx.session.upgradeRequest?.requestURI ?: "unknown" // For logging purposes
        logger.debug("WebSocket connect from $connectionName uri=$requestUri")

        // Determine device type from subprotocol
        // Gateway uses: engage.v1.gateway.allegion.com
        // RC devices use: engage.v1.edgedevice.allegion.com
        val subProtocol = ctx.header("Sec-WebSocket-Protocol")
        val connectionType = when (subProtocol) {
            SUBPROTOCOL_GATEWAY -> ConnectionType.GATEWAY
            SUBPROTOCOL_RC -> ConnectionType.RC
            null -> {
                logger.warn("WebSocket: Missing Sec-WebSocket-Protocol header from $connectionName uri=$requestUri")
                ctx.session.close(StatusCode.PROTOCOL, "Missing Sec-WebSocket-Protocol header", Callback.NOOP)
                return
            }
            else -> {
                logger.warn("WebSocket: Unknown Sec-WebSocket-Protocol '$subProtocol' from $connectionName uri=$requestUri")
                ctx.session.close(StatusCode.PROTOCOL, "Unknown Sec-WebSocket-Protocol", Callback.NOOP)
                return
            }
        }

        // Validate the basic auth header and register the connection
        // Temporary credentials issued by newCredentials are accepted once.
        // Device SN is used to find the temporary value and the key
        // Temporary credentials are removed if used
        val authHeader = ctx.header("Authorization")
        if (authHeader != null && authHeader.startsWith("Basic ")) {
            val credentials = try {
                String(Base64.getDecoder().decode(authHeader.substring(6)), Charsets.UTF_8)
            } catch (e: Exception) {
                logger.warn("WebSocket: Invalid base64 in Authorization header from $connectionName uri=$requestUri")
                ctx.session.close(StatusCode.POLICY_VIOLATION, "Invalid authorization", Callback.NOOP)
                return
            }
            // limit = 2 splits at the first colon only, so a password containing ':' stays whole.
            // A string without ':' gives one part and is rejected.
            val credParts = credentials.split(":", limit = 2)
            if (credParts.size != 2) {
                logger.warn("WebSocket: Invalid credential format from $connectionName uri=$requestUri")
                ctx.session.close(StatusCode.POLICY_VIOLATION, "Invalid credential format", Callback.NOOP)
                return
            }
            // Uppercased like the key stored by handleNewCredentials, so the case of the serial
            // number in the header does not matter.
            val serialNumber = credParts[0].uppercase()
            val password = credParts[1]

            val tempCred = pendingCredentials[serialNumber]
            // A wrong password leaves the pending credential in place, so the device can retry
            // with the right one until it expires.
            if (tempCred != null && tempCred.password == password) {
                // Removed on first successful use, so the same password cannot open a second
                // connection.
                pendingCredentials.remove(serialNumber)
                val connection = GatewayConnection(ctx, serialNumber, tempCred.siteKeyBytes, connectionName, connectionType)
                // Get log prefix from provider (e.g., "[20200739 Building 2]") or fall back to serial number
                connection.logPrefix = logPrefixProvider?.invoke(serialNumber) ?: "[$serialNumber] "

                // put returns the earlier connection for this serial number, if any. Once
                // replaced, that connection is no longer in connections. Its later close callback
                // therefore finds nothing, logs an unregistered close, and neither calls
                // onGatewayDisconnected nor removes the new entry.
                connections.put(serialNumber, connection)?.let { previous ->
                    // The device's previous connection is dead or given up: fail its requests and drop it.
                    for (pending in previous.pendingRequests.values) {
                        pending.future.completeExceptionally(CancellationException("Connection replaced"))
                    }
                    previous.pendingRequests.clear()
                    previous.session.session.close(StatusCode.NORMAL, "Replaced by a new connection", Callback.NOOP)
                }
                val deviceTypeLabel = if (connectionType == ConnectionType.RC) "RC" else "Gateway"
                logger.info("${connection.logPrefix}WebSocket: $deviceTypeLabel connected from $connectionName")

                // Send event subscription
                sendEventSubscription(connection)

                // Called last, after the connection is in connections and the subscription has
                // been sent, so the integration layer can send requests from inside the callback.
                onGatewayConnected?.invoke(connection)
                return
            } else {
                val prefix = logPrefixProvider?.invoke(serialNumber) ?: "[$serialNumber] "
                logger.warn("${prefix}WebSocket: Invalid credentials from $connectionName uri=$requestUri")
                ctx.session.close(StatusCode.POLICY_VIOLATION, "Invalid credentials", Callback.NOOP)
                return
            }
        } else {
            logger.warn("WebSocket: Missing or invalid Authorization header from $connectionName uri=$requestUri")
            ctx.session.close(StatusCode.POLICY_VIOLATION, "Missing authorization", Callback.NOOP)
            return
        }
    }

    /**
     * lastActivity and outstandingPings are updated before parsing, so even a malformed text frame
     * counts as proof of life for the watchdog. Messages are routed by the keys they carry.
     * Response keys are checked first, so a frame with both response and event keys is treated as
     * a response.
     */
    private fun handleWsMessage(ctx: WsMessageContext) {
        val message = ctx.message()
        // A frame from a socket that never authenticated, or whose connection was replaced or
        // removed, matches no connection and is dropped.
        val connection = connections.values.firstOrNull { it.session == ctx }
        if (connection == null) {
            logger.warn("WebSocket: Message from unknown connection")
            return
        }

        // Track activity for ping keepalive
        connection.lastActivity = System.currentTimeMillis()
        // Any message from the gateway (including commandResponse, ping response, or
        // Text) proves the connection is alive — clear the missed-pong counter.
        connection.outstandingPings = 0

        // Log traffic
        logger.debug("${connection.logPrefix}WebSocket: Message: ${message.take(200)}")

        // Optional callback for traffic logging
        onMessageReceived?.invoke(connection, message)

        // Parse and route based on the message fields
        try {
            // asJsonObject throws for valid JSON that is not an object, such as an array, and the
            // catch below logs it like unparseable text.
            val json = JsonParser.parseString(message).asJsonObject
            when {
                // Response to our request
                json.has("requestId") && json.has("response") -> {
                    handleResponse(connection, json)
                }
                // Unsolicited event from Gateway
                json.has("eventId") && json.has("event") -> {
                    handleEvent(connection, json)
                }
                // Subscription acknowledgement from Gateway (e.g., {"subscriptionId": 1})
                json.has("subscriptionId") -> {
                    logger.debug("${connection.logPrefix}Received subscription ack")
                }
                else -> {
                    logger.warn("${connection.logPrefix}Unknown message format: ${message.take(100)}")
                }
            }
        } catch (e: Exception) {
            logger.error("${connection.logPrefix}Failed to parse message: $e", e)
        }
    }

    /**
     * Needs an integer requestId and a response object; status and messageBody default to "" when
     * absent. A non-numeric requestId or a non-string field throws out to the catch in
     * handleWsMessage.
     */
    private fun handleResponse(connection: GatewayConnection, json: JsonObject) {
        val requestIdElement = json.get("requestId")
        if (requestIdElement == null || requestIdElement.isJsonNull) {
            logger.warn("${connection.logPrefix}Malformed response: missing requestId")
            return
        }
        val requestId = requestIdElement.asInt

        val responseElement = json.get("response")
        if (responseElement == null || responseElement.isJsonNull || !responseElement.isJsonObject) {
            logger.warn("${connection.logPrefix}Malformed response: missing or invalid response object")
            return
        }
        val responseObj = responseElement.asJsonObject
        val status = responseObj.get("status")?.asString ?: ""
        val messageBody = responseObj.get("messageBody")?.asString ?: ""

        // Validate status - should be a valid HTTP status code (100-599)
        val statusCode = status.toIntOrNull()
        // For example, "200" passes silently, while "", "abc" or "700" only log a warning; the
        // response is still delivered.
        if (statusCode == null || statusCode !in 100..599) {
            logger.warn("${connection.logPrefix}Malformed status code: '$status' (expected HTTP status code)")
        }

        val response = GatewayResponse(requestId, status, messageBody)

        // Complete pending request if exists
        val pending = connection.pendingRequests.remove(requestId)
        // Responses to sendRequest carry caller-chosen IDs with no pending entry, so they normally
        // land in this branch and reach the caller only through onResponseReceived.
        if (pending != null) {
            pending.future.complete(response)
            logger.debug("${connection.logPrefix}Completed request $requestId with status $status")
        } else {
            logger.warn("${connection.logPrefix}Received response for unknown request $requestId")
        }

        // Always call callback for logging (regardless of pending request)
        onResponseReceived?.invoke(connection, response)
    }

    /**
     * Drops any event, with a warning and no callback, whose eventId is missing, not an integer or
     * below 1, whose event field is not an object, or whose Audit-type body is blank. eventType,
     * source, deviceId and eventBody default to "" when absent.
     */
    private fun handleEvent(connection: GatewayConnection, json: JsonObject) {
        val eventIdElement = json.get("eventId")
        if (eventIdElement == null || eventIdElement.isJsonNull) {
            logger.warn("${connection.logPrefix}Malformed event: missing eventId")
            return
        }
        val eventId = try {
            eventIdElement.asInt
        } catch (e: Exception) {
            logger.warn("${connection.logPrefix}Malformed event: eventId is not a valid integer")
            return
        }

        // Validate eventId is positive (starting at 1)
        if (eventId < 1) {
            logger.warn("${connection.logPrefix}Malformed event: invalid eventId $eventId (must be positive)")
            return
        }

        val eventElement = json.get("event")
        if (eventElement == null || eventElement.isJsonNull || !eventElement.isJsonObject) {
            logger.warn("${connection.logPrefix}Malformed event: missing or invalid event object")
            return
        }
        val eventObj = eventElement.asJsonObject

        val eventType = eventObj.get("eventType")?.asString ?: ""
        val source = eventObj.get("source")?.asString ?: ""
        val deviceId = eventObj.get("deviceId")?.asString ?: ""
        val eventBody = eventObj.get("eventBody")?.asString ?: ""

        // Validate eventType/eventBody format for "Audit" eventType
        if (eventType.equals("Audit", ignoreCase = true)) {
            // The Audit check ignores case, so "audit" and "AUDIT" also require a non-blank
            // eventBody.
            if (eventBody.isBlank()) {
                logger.warn("${connection.logPrefix}Malformed Audit event: empty eventBody")
                return
            }
        }

        val event = GatewayEvent(eventId, eventType, source, deviceId, eventBody)
        logger.debug("${connection.logPrefix}Received event $eventId ($eventType)")
        onEventReceived?.invoke(connection, event)
    }

    /**
     * Fails the connection's pending requests so blocked callers return at once, then removes the
     * connection and notifies onGatewayDisconnected. A close from a socket that never registered,
     * or whose connection was replaced, reaches the else branch.
     */
    private fun handleWsClose(ctx: WsContext) {
        val connection = connections.values.firstOrNull { it.session == ctx }
        if (connection != null) {
            // Complete pending requests exceptionally
            for (pending in connection.pendingRequests.values) {
                pending.future.completeExceptionally(CancellationException("Connection closed"))
            }
            connection.pendingRequests.clear()

            connections.remove(connection.serialNumber)
            logger.info("${connection.logPrefix}WebSocket: Gateway disconnected")
            onGatewayDisconnected?.invoke(connection.serialNumber)
        } else {
            val connectionName = ctx.session.remoteSocketAddress.toString() // For logging purposes
            logger.debug("WebSocket: Close from unregistered connection $connectionName")
        }
    }

    private fun sendEventSubscription(connection: GatewayConnection) {
        // Subscribe to events from the gateway and edge device sources on connection
        val subscriptionId = 1
        // trimIndent and the two replaces strip the line breaks and double spaces, giving one-line
        // JSON such as {"subscriptionId": 1,"subscription": [{"source": "gateway", …},{"source":
        // "edgeDevice", …}]}. The gateway's acknowledgement carrying subscriptionId is recognised
        // in handleWsMessage.
        val subscription = """
            {
                "subscriptionId": $subscriptionId,
                "subscription": [
                    {"source": "gateway", "eventingEnabled": true, "subscriptionBody": {}},
                    {"source": "edgeDevice", "eventingEnabled": true, "subscriptionBody": {}}
                ]
            }
        """.trimIndent().replace("\n", "").replace("  ", "")

        connection.session.send(subscription)
        // Set only after send returns without throwing.
        connection.subscriptionSent = true
        logger.debug("${connection.logPrefix}Sent event subscription")
    }

    // ==================== Public API for Making Requests ====================

    /**
     * Send a request to a gateway. Response handled via callback.
     */
    fun sendRequest(serialNumber: String, requestId: Int, method: String,
                    path: String, body: String = ""): Boolean {
        // The serial number must match the key exactly, that is, in the uppercase form registered
        // by handleWsConnect.
        val connection = connections[serialNumber]
        if (connection == null) {
            val prefix = logPrefixProvider?.invoke(serialNumber) ?: "[$serialNumber] "
            logger.warn("${prefix}sendRequest: No connection")
            return false
        }

        // The caller supplies requestId and no pending entry is created, so the response arrives
        // only through onResponseReceived. An exception from send propagates to the caller instead
        // of returning false.
        val request = buildRequestJson(requestId, method, path, body)
        connection.session.send(request)
        logger.debug("${connection.logPrefix}Sent request: $request")
        return true
    }

    /**
     * Send a request and return a Future for the response.
     */
    fun sendRequestAsync(serialNumber: String, method: String, path: String,
                         body: String = "", timeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MS): CompletableFuture<GatewayResponse> {
        // A missing connection yields an already failed future rather than a thrown exception, so
        // callers handle both cases through the future.
        val connection = connections[serialNumber]
        if (connection == null) {
            return CompletableFuture<GatewayResponse>().apply {
                completeExceptionally(NoConnectionException(serialNumber))
            }
        }

        // Drawn from the connection through getNextRequestId; it is the key that handleResponse
        // uses to find this entry.
        val requestId = connection.getNextRequestId()
        val future = CompletableFuture<GatewayResponse>()
        val pending = PendingRequest(requestId, future, timeoutMs = timeoutMs)
        // Registered before sending, so a response that arrives immediately on another thread
        // still finds its future.
        connection.pendingRequests[requestId] = pending

        val request = buildRequestJson(requestId, method, path, body)
        try {
            connection.session.send(request)
            logger.debug("${connection.logPrefix}Sent async request $requestId: $method $path")
        } catch (e: Exception) {
            // On a send failure the entry is removed, so the timeout checker does not fail the
            // future a second time; the future carries the send error instead.
            connection.pendingRequests.remove(requestId)
            future.completeExceptionally(e)
        }

        return future
    }

    /**
     * Send a request and block for the response.
     */
    fun sendRequestSync(serialNumber: String, method: String, path: String,
                        body: String = "", timeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MS): GatewayResponse {
        // get waits timeoutMs and throws TimeoutException itself, while checkTimeoutsImpl fails
        // the future with a TimeoutException that get wraps in ExecutionException; whichever comes
        // first wins. A closed connection or stop surfaces as CancellationException, and a missing
        // connection as ExecutionException wrapping NoConnectionException.
        return sendRequestAsync(serialNumber, method, path, body, timeoutMs)
            .get(timeoutMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Get connection for a serial number (for external coordination like request ID allocation).
     */
    fun getConnection(serialNumber: String): GatewayConnection? = connections[serialNumber]

    /**
     * Get all active connections for iteration.
     */
    fun getConnections(): Collection<GatewayConnection> = connections.values

    // ==================== Helper Methods ====================

    private fun buildRequestJson(requestId: Int, method: String, path: String,
                                  body: String, queryStrings: String = ""): String {
        val requestObj = JsonObject().apply {
            addProperty("method", method)
            addProperty("path", path)
            addProperty("messageBody", body)
            addProperty("optionalQueryStrings", queryStrings)
        }

        val wrapper = JsonObject().apply {
            addProperty("requestId", requestId)
            add("request", requestObj)
        }

        return gson.toJson(wrapper)
    }

    /**
     * Decrypt AES-CBC with zero IV, no padding.
     * The site key (OEM key) is the AES key.
     */
    private fun decryptAesCbc(encrypted: ByteArray, key: ByteArray): ByteArray {
        // The output is exactly as long as the input. An input that is not a multiple of 16 bytes,
        // or a key that is not 16, 24 or 32 bytes long, throws; handleNewCredentials answers that
        // with 403.
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")
        val ivSpec = IvParameterSpec(ByteArray(16)) // Zero IV
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
        return cipher.doFinal(encrypted)
    }

    /**
     * Converts two characters per byte, high digit first; for example, "0aFF" gives 0x0A and 0xFF.
     * An odd length throws when hex[i+1] is read past the end.
     */
    private fun hexStringToByteArray(hex: String): ByteArray {
        val len = hex.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(hex[i], 16) shl 4) + Character.digit(hex[i+1], 16)).toByte()
            i += 2
        }
        return data
    }

    private fun byteArrayToHexString(bytes: ByteArray): String {
        // Two lowercase digits per byte, negative bytes included; for example, -1 gives "ff" and
        // 10 gives "0a".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Treats a WebSocket CloseException as routine, so the onError handler logs it at info; other
     * throwables follow DriverBase's rules.
     */
    override fun isCommonException(e: Throwable?): Boolean {
        if (e is CloseException) {
            return true
        }
        return super.isCommonException(e)
    }
}
