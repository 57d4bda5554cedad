package z9.config;

import java.util.ArrayList;
import java.util.List;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Settings of the web service the ENGAGE Wi-Fi locks call.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public class AllegionEngageWebServicePublisherConfig {
    /** The listeners to serve on */
    private List<WebServerConfig> webServerConfigs = new ArrayList<>();

    /** Whether the locks may call over plain HTTP */
    private Boolean allowNonHttpsRequests;

    /** Host to take the root CA certificate from, instead of the local HTTPS keystore */
    private String obtainCertFromHostAddress;

    /** Folder of rootca.der, instead of the default one */
    private String rootCaDerFolder;

    /** Minutes until a lock's next database download, instead of its door's interval */
    private Integer overrideDbDownloadIntervalMinutes;

    public List<WebServerConfig> getWebServerConfigs() {
        return webServerConfigs;
    }

    public Boolean getAllowNonHttpsRequests() {
        return allowNonHttpsRequests;
    }

    public String getObtainCertFromHostAddress() {
        return obtainCertFromHostAddress;
    }

    public String getRootCaDerFolder() {
        return rootCaDerFolder;
    }

    public Integer getOverrideDbDownloadIntervalMinutes() {
        return overrideDbDownloadIntervalMinutes;
    }
}
