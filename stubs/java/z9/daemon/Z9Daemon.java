// Stand-in for the Z9 platform's class: the daemon's launcher: reads its config, opens the database (loading a data file into a new one), runs the drivers by class name, stops them on exit.
package z9.daemon;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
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
import z9.db.DbMgr;
import z9.drivers.DriverBase;
import z9.drivers.diagnostics.HealthCheckHandler;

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
    }

    /** the config's database file (relative to the config's folder), in memory when none; a data file is loaded into a new one */
    static DbMgr openDb(Z9DaemonConfig config, File folder) throws Exception {
        boolean isNew = config.getDatabase() == null || !new File(folder, config.getDatabase() + ".mv.db").exists();
        DbMgr dbMgr = config.getDatabase() == null ? DbMgr.inMemory("z9daemon")
                : DbMgr.inFile(new File(folder, config.getDatabase()));
        if (isNew && config.getDataFile() != null) {
            loadSql(dbMgr, new File(folder, config.getDataFile()));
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

    public List<DriverBase> getDrivers() {
        return drivers;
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
