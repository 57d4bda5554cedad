// Stand-in for the Z9 platform's class: this node (server) of the platform.
package z9.config;

public class NodeConfig {
    private String nodeId;

    public String getNodeId() { return nodeId; }
}
