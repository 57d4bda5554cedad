// Stand-in for the Z9 platform's class: the daemon's command-line help options.
package z9.config;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class Z9DaemonConfigIO {
    public static void addHelpOptions(Options options) {
        options.addOption("h", "help", false, "print this help");
    }

    public static boolean hasHelpOption(CommandLine commandLine) {
        return commandLine.hasOption("help");
    }
}
