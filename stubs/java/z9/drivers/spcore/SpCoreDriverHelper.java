// Stand-in for the Z9 platform's class: which embedded configuration an SP-Core controller runs.
package z9.drivers.spcore;

import org.apache.logging.log4j.Logger;

import z9.config.SpCoreEmbeddedConfig;
import z9.om.dev.types.Controller;
import z9.util.UnobfuscatedLoggerFactory;

public class SpCoreDriverHelper {
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(SpCoreDriverHelper.class, "z9.drivers.spcore",
            "SpCoreDriverHelper");

    /**
     * The controller's own embedded configuration, else the driver's, else an empty one (the caller's defaults apply).
     */
    public static SpCoreEmbeddedConfig getSpCoreEmbeddedConfig(SpCoreEmbeddedConfig driverEmbeddedConfig, Controller controller,
            SpCoreEmbeddedConfig controllerEmbeddedConfig, String logPrefix, boolean logDetails) {
        SpCoreEmbeddedConfig result = controllerEmbeddedConfig != null ? controllerEmbeddedConfig
                : driverEmbeddedConfig != null ? driverEmbeddedConfig : new SpCoreEmbeddedConfig();
        if (logDetails) {
            logger.info(logPrefix + "SP-Core " + controller.getAddress() + ": webAppPort=" + result.getWebAppPort()
                    + ", webApp2Port=" + result.getWebApp2Port());
        }
        return result;
    }
}
