// Stand-in for the Z9 platform's class: the device platforms this build supports, each known from its info holder, loaded by class name.
package z9.platform;

import java.util.EnumMap;
import java.util.Map;

import z9.om.dev.DevPlatform;

public class DevPlatformMgr {
    /** the info holders of the platforms the host knows, used when their classes are present */
    static final String[] DEV_PLATFORM_INFO_HOLDER_CLASS_NAMES = {
        "z9.platform.AllegionEngageDevPlatformInfoHolder",
    };

    private static Map<DevPlatform, DevPlatformInfo> devPlatformInfos;

    private static synchronized Map<DevPlatform, DevPlatformInfo> getDevPlatformInfos() {
        if (devPlatformInfos == null) {
            Map<DevPlatform, DevPlatformInfo> infos = new EnumMap<>(DevPlatform.class);
            for (String className : DEV_PLATFORM_INFO_HOLDER_CLASS_NAMES) {
                Class<?> holderClass;
                try {
                    holderClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    continue; // that platform is not part of this build
                }
                try {
                    DevPlatformInfo info = ((DevPlatformInfoHolder) holderClass.getDeclaredConstructor().newInstance()).getInstance();
                    infos.put(info.getDevPlatform(), info);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot load dev platform info holder " + className, e);
                }
            }
            devPlatformInfos = infos;
        }
        return devPlatformInfos;
    }

    /** what the platform supports, or null if this build does not support it */
    public static DevPlatformInfo getDevPlatformInfo(DevPlatform devPlatform) {
        return getDevPlatformInfos().get(devPlatform);
    }

    /** throws if this build does not support the platform */
    public static void verifyDevPlatformsContains(DevPlatform devPlatform) {
        if (getDevPlatformInfo(devPlatform) == null) {
            throw new IllegalStateException("Dev platform not supported: " + devPlatform);
        }
    }
}
