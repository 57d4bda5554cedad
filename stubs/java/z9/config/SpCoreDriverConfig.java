// Stand-in for the Z9 platform's class: the SP-Core controller driver's configuration.
package z9.config;

public class SpCoreDriverConfig {
    /** what the SP-Core controllers run embedded, unless a controller says otherwise */
    private SpCoreEmbeddedConfig embeddedConfig;

    public SpCoreEmbeddedConfig getEmbeddedConfig() { return embeddedConfig; }
}
