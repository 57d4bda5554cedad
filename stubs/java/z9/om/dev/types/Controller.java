// Stand-in for the Z9 platform's class: an I/O controller (a gateway, the integration controller, an SP-Core).
package z9.om.dev.types;

import javax.persistence.Entity;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class Controller extends Dev {
    /** host name or IP address */
    private String address;

    public Controller() {
        super(DevType.IO_CONTROLLER);
    }

    public String getAddress() { return address; }
}
