// Stand-in for the Z9 platform's class: what the daemon gives each driver it runs: database, configuration, command line, coordination.
package z9.daemon;

import org.apache.commons.cli.CommandLine;

import z9.config.Z9DaemonConfig;
import z9.db.DbMgr;
import z9.drivers.DriverCoordinator;
import z9.drivers.diagnostics.HealthCheckHandler;
import z9.drivers.policy.EffectiveDevStateMgr;

public class Z9DaemonGlobals {
    public DbMgr dbMgr;
    public Z9DaemonConfig daemonConfig;
    public CommandLine commandLine;
    public HealthCheckHandler healthCheckHandler;
    public final DriverCoordinator driverCoordinator = new DriverCoordinator();
    public final EffectiveDevStateMgr effectiveDevStateMgr = new EffectiveDevStateMgr();
}
