// Stand-in for the Z9 platform's class: reading the parameters of the common policy templates.
package z9.db.commondata;

import z9.om.policy.Policy;
import z9.om.policy.PolicyTemplateType;
import z9.om.softwareupdate.SoftwareUpdate;

public class CommonPolicies {
    /** the update a SOFTWARE_UPDATE_ASAP policy installs on its door, or null */
    public static SoftwareUpdate extractSoftwareUpdate_DOOR_SOFTWARE_UPDATE(Policy policy) {
        return policy.getTemplateType() == PolicyTemplateType.SOFTWARE_UPDATE_ASAP ? policy.getSoftwareUpdate() : null;
    }
}
