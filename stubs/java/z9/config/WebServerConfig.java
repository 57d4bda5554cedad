// Stand-in for the Z9 platform's class: one web listener (port, HTTP or HTTPS, keystore, authorization).
package z9.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import z9.om.cred.priv.AppPrivRole;

public class WebServerConfig {
    private Boolean enabled;
    private int listenPort;
    private boolean useHttps;
    private boolean useAuthorization;
    private KeystoreConfig keystoreConfig = new KeystoreConfig();
    /** Jetty realm properties file of the users allowed in when useAuthorization */
    private String realmProperties;
    private Boolean restrictAppPrivRoles;
    private Set<AppPrivRole> appPrivRoles;
    private List<String> roles = new ArrayList<>();

    /** null: enabled */
    public Boolean getEnabled() {
        return enabled;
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

    public String getRealmProperties() {
        return realmProperties;
    }

    public Boolean getRestrictAppPrivRoles() {
        return restrictAppPrivRoles;
    }

    public Set<AppPrivRole> getAppPrivRoles() {
        return appPrivRoles;
    }

    public Iterable<String> getRoles() {
        return roles;
    }
}
