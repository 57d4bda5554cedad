// Stand-in for the Z9 platform's class: the parameters of a software-update dev action: the update to apply.
package z9.om.dev.actions;

import z9.om.softwareupdate.SoftwareUpdate;

public class SoftwareUpdateDevActionParams {
    private SoftwareUpdate softwareUpdate;

    public SoftwareUpdateDevActionParams(SoftwareUpdate softwareUpdate) {
        this.softwareUpdate = softwareUpdate;
    }

    public SoftwareUpdate getSoftwareUpdate() {
        return softwareUpdate;
    }
}
