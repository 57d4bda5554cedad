// Stand-in for the Z9 platform's class: one web listener (port, HTTP or HTTPS, keystore, authorization).
package z9.config;

public class WebServerConfig {
    private Boolean enabled;
    private int listenPort;
    private boolean useHttps;
    private boolean useAuthorization;
    private KeystoreConfig keystoreConfig = new KeystoreConfig();

    /** null: enabled */
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public int getListenPort() {
        return listenPort;
    }

    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }

    public boolean isUseHttps() {
        return useHttps;
    }

    public void setUseHttps(boolean useHttps) {
        this.useHttps = useHttps;
    }

    public boolean isUseAuthorization() {
        return useAuthorization;
    }

    public void setUseAuthorization(boolean useAuthorization) {
        this.useAuthorization = useAuthorization;
    }

    public KeystoreConfig getKeystoreConfig() {
        return keystoreConfig;
    }

    public String logPrefix() {
        return "[" + (useHttps ? "https" : "http") + ":" + listenPort + "] ";
    }
}
