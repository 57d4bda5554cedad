// Stand-in for the Z9 platform's class: the daemon's launcher: reads its config, opens the database (loading a data file into a new one), runs the drivers by class name, passes them an operator's commands (dev actions, policies, committed changes), stops them on exit.
package z9.daemon;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.tools.RunScript;
import org.hibernate.Session;

import z9.config.Z9DaemonConfig;
import z9.config.Z9DaemonConfigIO;
import z9.db.DbChange;
import z9.db.DbChangeOp;
import z9.db.DbMgr;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.drivers.diagnostics.HealthCheckHandler;
import z9.drivers.policy.PolicyActionContext;
import z9.om.dev.Dev;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams;
import z9.om.dev.actions.SoftwareUpdateDevActionParams;
import z9.om.policy.Policy;
import z9.om.softwareupdate.SoftwareUpdate;

public class Z9Daemon {
    private static final Logger logger = LogManager.getLogger(Z9Daemon.class);
    public static final String DEFAULT_CONFIG = "config/z9daemon.json";

    private final List<DriverBase> drivers = new ArrayList<>();
    public final Z9DaemonGlobals daemonGlobals = new Z9DaemonGlobals();

    public static void main(String[] args) throws Exception {
        Options options = new Options();
        Z9DaemonConfigIO.addHelpOptions(options);
        options.addOption("config", true, "daemon config file (JSON), " + DEFAULT_CONFIG + " when left out");
        CommandLine commandLine = new DefaultParser().parse(options, args);
        if (Z9DaemonConfigIO.hasHelpOption(commandLine)) {
            new HelpFormatter().printHelp("Z9Daemon", options);
            return;
        }
        File configFile = new File(commandLine.getOptionValue("config", DEFAULT_CONFIG));
        Z9DaemonConfig config;
        try (Reader reader = new FileReader(configFile)) {
            config = new Gson().fromJson(reader, Z9DaemonConfig.class);
        }
        Z9Daemon daemon = new Z9Daemon();
        daemon.daemonGlobals.commandLine = commandLine;
        daemon.start(config, openDb(config, configFile.getAbsoluteFile().getParentFile()));
        Runtime.getRuntime().addShutdownHook(new Thread(daemon::stop));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                daemon.command(line.trim());
            } catch (Exception e) {
                logger.error(line + ": " + e, e);
            }
        }
    }

    /**
     * what an operator asks of the platform, one line each: "action TYPE devUnid [softwareUpdateUnid]" (a dev action),
     * "policy policyUnid on|off" (a policy executed or ended), "change INSERT|UPDATE|DELETE Class unid [SQL]" (runs the
     * SQL statement, if any, and reports the committed change)
     */
    void command(String line) throws Exception {
        String[] w = line.split("\\s+", 5);
        switch (w[0]) {
            case "action" -> devAction(DevActionType.valueOf(w[1]), Integer.parseInt(w[2]), w.length > 3 ? Integer.valueOf(w[3]) : null);
            case "policy" -> executePolicy(Integer.parseInt(w[1]), "on".equals(w[2]));
            case "change" -> {
                if (w.length > 4) {
                    try (Session session = daemonGlobals.dbMgr.openSession()) {
                        session.beginTransaction();
                        session.createNativeQuery(w[4]).executeUpdate();
                        session.getTransaction().commit();
                    }
                }
                Class<?> clazz = daemonGlobals.dbMgr.getObjectModel().getEntityClasses().stream()
                        .filter(c -> c.getSimpleName().equals(w[2])).findFirst().orElseThrow();
                dbChanged(List.of(new DbChange(clazz, Integer.valueOf(w[3]), DbChangeOp.valueOf(w[1]))));
            }
            case "" -> { }
            default -> logger.warn("Unknown command: " + line);
        }
    }

    /** an operator's action on a device, passed to each driver in a session committed after it */
    public void devAction(DevActionType type, int devUnid, Integer softwareUpdateUnid) throws Exception {
        try (SessionHolder sessionHolder = new SessionHolder(daemonGlobals.dbMgr)) {
            Session session = sessionHolder.getOrOpenSession();
            Object params = type == DevActionType.SOFTWARE_UPDATE
                    ? new SoftwareUpdateDevActionParams(session.get(SoftwareUpdate.class, softwareUpdateUnid))
                    : type == DevActionType.DOOR_MOMENTARY_UNLOCK ? new DoorMomentaryUnlockDevActionParams() : null;
            for (DriverBase driver : drivers) {
                driver.devAction(sessionHolder, type, session.get(Dev.class, devUnid), params);
            }
        }
    }

    /** the policy engine: a policy executed ({@code state} true) or ended: the effective door states follow it, then each driver that executes assertions */
    public void executePolicy(int policyUnid, boolean state) throws Exception {
        try (SessionHolder sessionHolder = new SessionHolder(daemonGlobals.dbMgr)) {
            Policy policy = sessionHolder.getOrOpenSession().get(Policy.class, policyUnid);
            PolicyActionContext context = new PolicyActionContext(policy, null);
            daemonGlobals.effectiveDevStateMgr.executePolicy(policy, context, state, sessionHolder);
            for (DriverBase driver : drivers) {
                if (driver.supportPolicyAssertions()) {
                    driver.executePolicy(policy, context, state, sessionHolder);
                }
            }
        }
    }

    /** committed changes to stored objects, reported to each driver */
    public void dbChanged(List<DbChange> changes) {
        for (DriverBase driver : drivers) {
            driver.onDbChanges(changes);
        }
    }

    /** the config's database file (relative to the config's folder unless absolute), in memory when none; a data file is loaded into a new one */
    static DbMgr openDb(Z9DaemonConfig config, File folder) throws Exception {
        boolean isNew = config.getDatabase() == null
                || !folder.toPath().resolve(config.getDatabase() + ".mv.db").toFile().exists();
        DbMgr dbMgr = config.getDatabase() == null ? DbMgr.inMemory("z9daemon")
                : DbMgr.inFile(folder.toPath().resolve(config.getDatabase()).toFile());
        if (isNew && config.getDataFile() != null) {
            loadSql(dbMgr, folder.toPath().resolve(config.getDataFile()).toFile());
        }
        return dbMgr;
    }

    /** runs the SQL statements of {@code sqlFile} on the database */
    public static void loadSql(DbMgr dbMgr, File sqlFile) throws Exception {
        try (Session session = dbMgr.openSession(); Reader reader = Files.newBufferedReader(sqlFile.toPath())) {
            session.doWork(connection -> {
                try {
                    RunScript.execute(connection, reader);
                } catch (Exception e) {
                    throw new IllegalStateException("loading " + sqlFile + ": " + e, e);
                }
            });
        }
        logger.info("Loaded " + sqlFile);
    }

    /** runs each driver of the config as the host does; a driver that fails to start is logged and left out */
    public void start(Z9DaemonConfig config, DbMgr dbMgr) {
        daemonGlobals.dbMgr = dbMgr;
        daemonGlobals.daemonConfig = config;
        daemonGlobals.healthCheckHandler = new HealthCheckHandler(dbMgr);
        for (String className : config.getDrivers()) {
            try {
                DriverBase driver = (DriverBase) Class.forName(className).getDeclaredConstructor().newInstance();
                driver.run(daemonGlobals, new ThreadGroup(className));
                drivers.add(driver);
            } catch (Exception e) {
                logger.error("Driver " + className + " did not start: " + e, e);
            }
        }
    }

    public void stop() {
        for (DriverBase driver : drivers) {
            try {
                driver.stop();
                driver.join(0);
            } catch (Exception e) {
                logger.warn(e, e);
            }
        }
        drivers.clear();
    }
}
