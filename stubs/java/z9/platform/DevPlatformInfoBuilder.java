// Stand-in for the Z9 platform's class: puts together what a platform supports.
package z9.platform;

import java.util.Map;
import java.util.Set;

import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.dev.types.DoorModeType;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtSubCode;
import z9.om.policy.PolicyTemplateType;

public class DevPlatformInfoBuilder {
    private final DevPlatformInfo info;

    public DevPlatformInfoBuilder(DevPlatform devPlatform, DevType[] devTypes, DevSubType[] devSubTypes,
            DevActionCapabilities devActionCapabilities, CredCapabilities credCapabilities, Set<EvtCode> evtCodes,
            Set<EvtSubCode> evtSubCodes, Set<DoorModeType> doorModeTypes, Set<PolicyTemplateType> policyTemplateTypes,
            Object videoCapabilities, Object softwareUpdateFileValidatorFactory,
            Map<DevCreationTemplateType, Class<?>> devCreationTemplateDataFactories) {
        info = new DevPlatformInfo(devPlatform, Set.of(devTypes), devActionCapabilities, Set.copyOf(evtCodes),
                Set.copyOf(evtSubCodes), Set.copyOf(doorModeTypes), Set.copyOf(policyTemplateTypes),
                Map.copyOf(devCreationTemplateDataFactories));
    }

    public DevPlatformInfo build() {
        return info;
    }
}
