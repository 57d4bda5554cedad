package z9.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import z9.brand.z9security.DevCreationTemplateData_ALLEGION_ENGAGE;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.types.DoorModeType;
import z9.om.evt.EvtCode;

/** The ENGAGE platform as the host's DevPlatformMgr finds it (its holder loaded by class name) and reads it. */
public class AllegionEngageDevPlatformInfoHolderTest {
    @Test
    void hostKnowsEngageFromItsHolder() {
        DevPlatformMgr.verifyDevPlatformsContains(DevPlatform.ALLEGION_ENGAGE);
        assertThrows(IllegalStateException.class, () -> DevPlatformMgr.verifyDevPlatformsContains(DevPlatform.Z9_SPCORE));

        DevPlatformInfo info = DevPlatformMgr.getDevPlatformInfo(DevPlatform.ALLEGION_ENGAGE);
        assertEquals(Set.of(DevType.IO_CONTROLLER, DevType.DOOR), info.getDevTypes());
        assertEquals(Set.of(DevActionType.DOOR_MODE_CHANGE, DevActionType.DOOR_MOMENTARY_UNLOCK, DevActionType.DOOR_RESYNC,
                DevActionType.CONTROLLER_RESYNC), info.getDevActionCapabilities().getDevActionTypes());
        assertEquals(25, info.getEvtCodes().size());
        assertTrue(info.getEvtCodes().contains(EvtCode.DOOR_ACCESS_GRANTED));
        assertEquals(13, info.getEvtSubCodes().size());
        assertEquals(Set.of(DoorModeType.STATIC_STATE_UNLOCKED, DoorModeType.CARD_ONLY, DoorModeType.FACILITY_CODE_ONLY,
                DoorModeType.EMERGENCY_STATIC_STATE_UNLOCKED, DoorModeType.EMERGENCY_STATIC_STATE_LOCKED,
                DoorModeType.FIRST_CRED_UNLOCK_CARD_ONLY), info.getDoorModeTypes());
        assertEquals(8, info.getPolicyTemplateTypes().size());
        Class<?> factory = DevCreationTemplateData_ALLEGION_ENGAGE.Factory.class;
        assertEquals(Map.of(DevCreationTemplateType.IO_CONTROLLER_ALLEGION_ENGAGE_GWE, factory,
                DevCreationTemplateType.IO_CONTROLLER_ALLEGION_ENGAGE_GWE2, factory,
                DevCreationTemplateType.IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION, factory,
                DevCreationTemplateType.DOOR_ALLEGION_ENGAGE, factory), info.getDevCreationTemplateDataFactories());
    }
}
