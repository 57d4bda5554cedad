// Stand-in for the Z9 platform's class: an SP-Core controller's embedded web apps (port, HTTPS).
package z9.config;

public class SpCoreEmbeddedConfig {
    private Integer webAppPort;
    private Boolean webAppUseHttps;
    private Integer webApp2Port;
    private Boolean webApp2UseHttps;

    public Integer getWebAppPort() { return webAppPort; }
    public Boolean getWebAppUseHttps() { return webAppUseHttps; }
    public Integer getWebApp2Port() { return webApp2Port; }
    public Boolean getWebApp2UseHttps() { return webApp2UseHttps; }
}
