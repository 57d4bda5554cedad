// Stand-in for the Z9 platform's class: the licence check; this stand-in holds no licence, so it refuses every platform.
package z9.license;

import z9.om.dev.DevPlatform;

public class LicenseFacade {
    /** throws: no licence covers {@code devPlatform} */
    public static void verifyDevPlatformForDriver(DevPlatform devPlatform) throws LicenseException {
        throw new LicenseException("Not licensed: no licence for DevPlatform " + devPlatform);
    }
}
