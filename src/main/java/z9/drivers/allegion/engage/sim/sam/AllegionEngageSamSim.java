/*
 * Runs a standalone HTTPS simulator of a REST API. main parses an optional listenPort, falling
 * back to 14430, and passes it with the default plan to start. start configures a web server and
 * mounts one servlet at the root path, which answers every request from that plan. stop shuts the
 * server down and drops the reference so a later start can build a fresh one. Any failure in main,
 * including an unknown option or a non-numeric port, is logged as fatal and ends the process with
 * exit status 1.
 */
package z9.drivers.allegion.engage.sim.sam;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;

import z9.config.KeystoreConfig;
import z9.config.WebServerConfig;
import z9.config.Z9DaemonConfigIO;
import z9.obfuscation.Obfuscate;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webserver.WebServer;

@Obfuscate
public class AllegionEngageSamSim {
    private static final Logger logger = UnobfuscatedLoggerFactory
            .getLogger(AllegionEngageSamSim.class, "z9.drivers.allegion.engage.sim.sam", "AllegionEngageSamSim");
    private static final String APP_NAME = "AllegionEngageSamSim";
    private WebServer apiWebServer;
    public static final int DEFAULT_LISTEN_PORT = 14430;

    public static void main(String[] args) {
        try {
            int listenPort = DEFAULT_LISTEN_PORT;
            Options options = new Options();
            Z9DaemonConfigIO.addHelpOptions(options);
            options.addOption("listenPort", true, "listenPort");
            CommandLineParser parser = new GnuParser();
            CommandLine cmd;
            try {
                cmd = parser.parse(options, args);
            } catch (UnrecognizedOptionException e) {
                new HelpFormatter().printHelp(APP_NAME, options);
                // Usage is printed first so the user sees the valid options; the rethrow then
                // reaches the outer catch and the process exits with status 1.
                throw e;
            }

            if (Z9DaemonConfigIO.hasHelpOption(cmd)) {
                new HelpFormatter().printHelp(APP_NAME, options);
                // A help request prints usage and returns before any server is built, so the
                // process ends normally.
                return;
            }

            if (cmd.hasOption("listenPort")) {
                // A non-numeric value makes parseInt throw NumberFormatException, which ends in
                // the fatal exit below.
                listenPort = Integer.parseInt(cmd.getOptionValue("listenPort"));
            }

            AllegionEngageSamSim sim = new AllegionEngageSamSim();
            sim.start(Thread.currentThread().getThreadGroup(), listenPort, new DefaultAllegionEngageSamSimPlan());
        } catch (Throwable t) {
            logger.fatal(t, t);
            System.exit(1);
        }
    }

    public void start(ThreadGroup threadGroup, Integer apiListenPort, AllegionEngageSamSimPlan simPlan)
            throws Exception {
        logger.info("Starting");

        // A null port skips all setup, so start only logs and returns with no server running, and
        // stop then has nothing to shut down.
        if (apiListenPort != null) {
            WebServerConfig config = new WebServerConfig();

            // HTTPS is on and authorization is off, so requests are not checked for credentials;
            // the server's key material comes from the keystore path set below.
            config.setUseHttps(true);
            config.setUseAuthorization(false);
            config.setListenPort(apiListenPort);

            KeystoreConfig keystoreConfig = config.getKeystoreConfig();

            keystoreConfig.setKeystore("keys/z9.allegion.engage.sam.sim.jks");


            apiWebServer = new WebServer("Allegion Engage SAM API Simulator", logger, config.logPrefix());
            apiWebServer.createServer(config, threadGroup);
            ServletContextHandler context = apiWebServer.getContext();
            // Mapping the servlet at "/" sends every path to it; the servlet strips its own prefix
            // and chooses the handler itself.
            context.addServlet(new ServletHolder(new AllegionEngageSamSimServlet(simPlan)), "/");
            apiWebServer.run();
        }
    }

    public void stop() {
        logger.info("Stopping");

        try {
            if (apiWebServer != null) {
                apiWebServer.stop();
                // Clearing the field makes a repeated stop do nothing.
                apiWebServer = null;
            }
        } catch (Exception e) {
            logger.warn(e, e);
        }
    }
}
