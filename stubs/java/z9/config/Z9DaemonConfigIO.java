// Stand-in for the Z9 platform's class: the daemon's command-line help options, and the drivers' configurations.
package z9.config;

import java.lang.reflect.Method;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.hibernate.Session;

import z9.meta.ObjectModel;

public class Z9DaemonConfigIO {
    public static void addHelpOptions(Options options) {
        options.addOption("h", "help", false, "print this help");
    }

    public static boolean hasHelpOption(CommandLine commandLine) {
        return commandLine.hasOption("help");
    }

    /** the daemon configuration's {@code configClass} configuration (its getter of that type), or null */
    public static <T> T getDriverConfig(Z9DaemonConfig daemonConfig, CommandLine commandLine, ObjectModel objectModel,
            Session session, Class<T> configClass) throws ReflectiveOperationException {
        for (Method m : Z9DaemonConfig.class.getMethods()) {
            if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getReturnType() == configClass) {
                return configClass.cast(m.invoke(daemonConfig));
            }
        }
        return null;
    }
}
