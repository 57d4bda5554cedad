package z9.platform;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import z9.om.dev.DevPlatform;

/** The ENGAGE platform as the host's DevPlatformMgr finds it (its holder loaded by class name). */
public class AllegionEngageDevPlatformInfoHolderTest {
    @Test
    void hostKnowsEngageFromItsHolder() {
        DevPlatformMgr.verifyDevPlatformsContains(DevPlatform.ALLEGION_ENGAGE);
        // The check must throw for a platform the host does not find, here Z9_SPCORE.
        assertThrows(IllegalStateException.class, () -> DevPlatformMgr.verifyDevPlatformsContains(DevPlatform.Z9_SPCORE));
    }
}
