// Stand-in for the Z9 platform's class: a log4j logger named by the given package and class name.
package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnobfuscatedLoggerFactory {
    public static Logger getLogger(Class<?> clazz, String packageName, String className) {
        return LogManager.getLogger(packageName + "." + className);
    }
}
