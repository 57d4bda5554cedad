// Stand-in for the Z9 platform's class: the platforms this build knows, each from its info holder class.
package z9.platform;

import z9.om.dev.DevPlatform;

public class DevPlatformMgr {
    /** throws unless the platform's info holder (z9.platform.&lt;Name&gt;DevPlatformInfoHolder) is in this build */
    public static void verifyDevPlatformsContains(DevPlatform devPlatform) {
        StringBuilder name = new StringBuilder();
        for (String word : devPlatform.name().split("_")) {
            name.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        try {
            Class.forName("z9.platform." + name + "DevPlatformInfoHolder");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("DevPlatform not in this build: " + devPlatform, e);
        }
    }
}
