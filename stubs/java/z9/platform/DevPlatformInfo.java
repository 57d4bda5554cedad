// Stand-in for the Z9 platform's class: what a platform supports: device types, actions, events, door modes, policies, templates.
package z9.platform;

import java.util.Map;
import java.util.Set;

import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.types.DoorModeType;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtSubCode;
import z9.om.policy.PolicyTemplateType;

public class DevPlatformInfo {
    public static final Set<?> NO_CRED_READER_COMM_TYPES = Set.of();
    public static final Set<?> NO_CRED_READER_TAMPER_TYPES = Set.of();
    public static final Set<?> NO_CRED_READER_LED_TYPES = Set.of();
    public static final Object NO_VIDEO_CAPABILITIES = null;
    public static final Object NO_SOFTWARE_UPDATE_FILE_VALIDATOR_FACTORY = null;

    private final DevPlatform devPlatform;
    private final Set<DevType> devTypes;
    private final DevActionCapabilities devActionCapabilities;
    private final Set<EvtCode> evtCodes;
    private final Set<EvtSubCode> evtSubCodes;
    private final Set<DoorModeType> doorModeTypes;
    private final Set<PolicyTemplateType> policyTemplateTypes;
    private final Map<DevCreationTemplateType, Class<?>> devCreationTemplateDataFactories;

    DevPlatformInfo(DevPlatform devPlatform, Set<DevType> devTypes, DevActionCapabilities devActionCapabilities,
            Set<EvtCode> evtCodes, Set<EvtSubCode> evtSubCodes, Set<DoorModeType> doorModeTypes,
            Set<PolicyTemplateType> policyTemplateTypes, Map<DevCreationTemplateType, Class<?>> devCreationTemplateDataFactories) {
        this.devPlatform = devPlatform;
        this.devTypes = devTypes;
        this.devActionCapabilities = devActionCapabilities;
        this.evtCodes = evtCodes;
        this.evtSubCodes = evtSubCodes;
        this.doorModeTypes = doorModeTypes;
        this.policyTemplateTypes = policyTemplateTypes;
        this.devCreationTemplateDataFactories = devCreationTemplateDataFactories;
    }

    /** adds the factory of a device creation template's data to {@code map}, and returns the map */
    public static Map<DevCreationTemplateType, Class<?>> add(DevCreationTemplateType type, Class<?> factory,
            Map<DevCreationTemplateType, Class<?>> map) {
        map.put(type, factory);
        return map;
    }

    public DevPlatform getDevPlatform() { return devPlatform; }
}
