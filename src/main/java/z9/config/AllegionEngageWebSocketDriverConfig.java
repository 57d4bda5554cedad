package z9.config;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Settings of the WebSocket server the ENGAGE gateways and RC locks dial in to, and of its driver.
 * Where a value is not set its user applies a default.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public class AllegionEngageWebSocketDriverConfig {
    /** Listen port; default 443 */
    private Integer port;

    /** TLS (wss); default true */
    private Boolean useHttps;

    /** Host name the server certificate is made for */
    private String hostname;

    /** Server keystore; default keys/allegion_engage/allegion_engage_websocket.jks */
    private String keystorePath;

    /** Default changeit */
    private String keystorePassword;

    /** How long a new gateway password is valid; default 86400 */
    private Integer credentialTtlSeconds;

    /** A connection is closed after this age */
    private Integer maxConnectionAgeSeconds;

    /** A quiet connection is pinged after this time; 0 disables pings */
    private Integer pingIntervalSeconds;

    /** Pings without a reply before a connection is dropped */
    private Integer maxMissedPongs;

    /** Threads of the driver; default 4 */
    private Integer numExecutorThreads;

    /** Time allowed to load the controllers at start; 0 or less loads them synchronously */
    private Integer controllerLoadTimeoutSeconds;

    /** Between lock status polls */
    private Integer statusPollIntervalSeconds;

    /** Between gateway clock syncs; 0 or less syncs on connect only */
    private Integer gatewayTimeSyncIntervalMinutes;

    /** Between lock clock syncs; 0 or less disables them */
    private Integer lockTimeSyncIntervalMinutes;

    public Integer getPort() {
        return port;
    }

    public Boolean getUseHttps() {
        return useHttps;
    }

    public String getHostname() {
        return hostname;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public Integer getCredentialTtlSeconds() {
        return credentialTtlSeconds;
    }

    /** @return {@link #maxConnectionAgeSeconds}, or 82800 when it is not set */
    public int getMaxConnectionAgeSeconds_NullSafe() {
        return (maxConnectionAgeSeconds != null) ? maxConnectionAgeSeconds : 82800;
    }

    /** @return {@link #pingIntervalSeconds}, or 30 when it is not set */
    public int getPingIntervalSeconds_NullSafe() {
        return (pingIntervalSeconds != null) ? pingIntervalSeconds : 30;
    }

    /** @return {@link #maxMissedPongs}, or 3 when it is not set */
    public int getMaxMissedPongs_NullSafe() {
        return (maxMissedPongs != null) ? maxMissedPongs : 3;
    }

    public Integer getNumExecutorThreads() {
        return numExecutorThreads;
    }

    /** @return {@link #controllerLoadTimeoutSeconds}, or 60 when it is not set */
    public int getControllerLoadTimeoutSeconds_NullSafe() {
        return (controllerLoadTimeoutSeconds != null) ? controllerLoadTimeoutSeconds : 60;
    }

    /** @return {@link #statusPollIntervalSeconds}, or 60 when it is not set */
    public int getStatusPollIntervalSeconds_NullSafe() {
        return (statusPollIntervalSeconds != null) ? statusPollIntervalSeconds : 60;
    }

    /** @return {@link #gatewayTimeSyncIntervalMinutes}, or 60 when it is not set */
    public int getGatewayTimeSyncIntervalMinutes_NullSafe() {
        return (gatewayTimeSyncIntervalMinutes != null) ? gatewayTimeSyncIntervalMinutes : 60;
    }

    /** @return {@link #lockTimeSyncIntervalMinutes}, or 1440 when it is not set */
    public int getLockTimeSyncIntervalMinutes_NullSafe() {
        return (lockTimeSyncIntervalMinutes != null) ? lockTimeSyncIntervalMinutes : 1440;
    }
}
