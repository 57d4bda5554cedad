// Stand-in for the Z9 platform's class: the daemon's configuration: node, web app, software updates, drivers.
package z9.config;

import java.util.ArrayList;
import java.util.List;

public class Z9DaemonConfig {
    /** the daemon's database file (H2, without ".mv.db"); in memory when null */
    private String database;
    /** SQL statements loaded into a new database */
    private String dataFile;
    /** the drivers the daemon runs, by class name */
    private List<String> drivers = new ArrayList<>();
    private NodeConfig nodeConfig;
    private WebAppConfig webAppConfig;
    private SoftwareUpdateConfig softwareUpdateConfig;
    private SpCoreDriverConfig spCoreDriverConfig;
    private AllegionEngageDriverConfig allegionEngageDriverConfig;
    private AllegionEngageWebServicePublisherConfig allegionEngageWebServicePublisherConfig;
    private AllegionEngageWebSocketDriverConfig allegionEngageWebSocketDriverConfig;

    public String getDatabase() { return database; }
    public String getDataFile() { return dataFile; }
    public List<String> getDrivers() { return drivers; }
    public NodeConfig getNodeConfig() { return nodeConfig; }
    public WebAppConfig getWebAppConfig() { return webAppConfig; }
    public SoftwareUpdateConfig getSoftwareUpdateConfig() { return softwareUpdateConfig; }
    public SpCoreDriverConfig getSpCoreDriverConfig() { return spCoreDriverConfig; }
    public AllegionEngageDriverConfig getAllegionEngageDriverConfig() { return allegionEngageDriverConfig; }
    public AllegionEngageWebServicePublisherConfig getAllegionEngageWebServicePublisherConfig() {
        return allegionEngageWebServicePublisherConfig;
    }
    public AllegionEngageWebSocketDriverConfig getAllegionEngageWebSocketDriverConfig() {
        return allegionEngageWebSocketDriverConfig;
    }
}
