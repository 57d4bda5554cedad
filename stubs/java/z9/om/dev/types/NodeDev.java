// Stand-in for the Z9 platform's class: the device of a platform node (server); the controllers it runs are its children.
package z9.om.dev.types;

import javax.persistence.Entity;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class NodeDev extends Dev {
    private String nodeId;

    public NodeDev() {
        super(DevType.NODE);
    }
}
