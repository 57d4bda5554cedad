// Stand-in for the Z9 platform's class: what the daemon gives each driver it runs: database, configuration, command line.
package z9.daemon;

import org.apache.commons.cli.CommandLine;

import z9.config.Z9DaemonConfig;
import z9.db.DbMgr;
import z9.drivers.diagnostics.HealthCheckHandler;

public class Z9DaemonGlobals {
    public DbMgr dbMgr;
    public Z9DaemonConfig daemonConfig;
    public CommandLine commandLine;
    public HealthCheckHandler healthCheckHandler;
}
