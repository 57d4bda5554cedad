// Stand-in for the Z9 platform's class: the daemon's configuration: node, web app, software updates, drivers.
package z9.config;

public class Z9DaemonConfig {
    private NodeConfig nodeConfig;
    private WebAppConfig webAppConfig;
    private SoftwareUpdateConfig softwareUpdateConfig;
    private SpCoreDriverConfig spCoreDriverConfig;
    private AllegionEngageDriverConfig allegionEngageDriverConfig;
    private AllegionEngageWebServicePublisherConfig allegionEngageWebServicePublisherConfig;
    private AllegionEngageWebSocketDriverConfig allegionEngageWebSocketDriverConfig;

    public NodeConfig getNodeConfig() { return nodeConfig; }
    public void setNodeConfig(NodeConfig nodeConfig) { this.nodeConfig = nodeConfig; }
    public WebAppConfig getWebAppConfig() { return webAppConfig; }
    public void setWebAppConfig(WebAppConfig webAppConfig) { this.webAppConfig = webAppConfig; }
    public SoftwareUpdateConfig getSoftwareUpdateConfig() { return softwareUpdateConfig; }
    public void setSoftwareUpdateConfig(SoftwareUpdateConfig c) { this.softwareUpdateConfig = c; }
    public SpCoreDriverConfig getSpCoreDriverConfig() { return spCoreDriverConfig; }
    public void setSpCoreDriverConfig(SpCoreDriverConfig c) { this.spCoreDriverConfig = c; }
    public AllegionEngageDriverConfig getAllegionEngageDriverConfig() { return allegionEngageDriverConfig; }
    public void setAllegionEngageDriverConfig(AllegionEngageDriverConfig c) { this.allegionEngageDriverConfig = c; }
    public AllegionEngageWebServicePublisherConfig getAllegionEngageWebServicePublisherConfig() {
        return allegionEngageWebServicePublisherConfig;
    }
    public void setAllegionEngageWebServicePublisherConfig(AllegionEngageWebServicePublisherConfig c) {
        this.allegionEngageWebServicePublisherConfig = c;
    }
    public AllegionEngageWebSocketDriverConfig getAllegionEngageWebSocketDriverConfig() {
        return allegionEngageWebSocketDriverConfig;
    }
    public void setAllegionEngageWebSocketDriverConfig(AllegionEngageWebSocketDriverConfig c) {
        this.allegionEngageWebSocketDriverConfig = c;
    }
}
