/*
 * Publishes a web service for ENGAGE gateways. After license and platform checks, run loads this
 * driver's config from the database and rejects ports the web app also uses. It then sets up where
 * the root CA certificate comes from. For each enabled server config it builds one
 * AllegionEngageServlet, maps it to every method path, and starts a WebServer whose login chain
 * and constraint mappings are built from those same paths. One scheduled executor made in run is
 * shared by the comm-state tracker and every servlet. stop shuts down the tracker, the executor
 * and then the servers; join may only be called after stop.
 */
package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.security.ConstraintMapping;
import org.eclipse.jetty.ee10.servlet.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.Constraint;
import org.eclipse.jetty.security.LoginService;
import org.hibernate.Session;

import z9.config.AllegionEngageWebServicePublisherConfig;
import z9.config.AllegionEngageWebSocketDriverConfig;
import z9.config.KeystoreConfig;
import z9.config.WebAppConfig;
import z9.config.WebServerConfig;
import z9.config.Z9DaemonConfigIO;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.drivers.TrackingThreadFactory;
import z9.license.LicenseFacade;
import z9.obfuscation.Obfuscate;
import z9.om.cred.priv.AppPrivRole;
import z9.om.dev.Dev;
import z9.om.dev.DevPlatform;
import z9.om.dev.actions.DoorModeDevActionParams;
import z9.om.dev.types.Controller;
import z9.platform.DevPlatformMgr;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.Threads;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webapp.auth.LdapLoginService;
import z9.webapp.auth.NoDbLoginService;
import z9.webapp.auth.WebAppLoginService;
import z9.webserver.ChainedLoginService;
import z9.webserver.WebServer;

/**
 * Driver to communicate with ENGAGE as a gateway.
 */
@Obfuscate
public class AllegionEngageWebServicePublisher extends DriverBase {

    /**
     * Passed to DriverBase in the constructor and also used by the anonymous WebServer subclasses
     * built in run.
     */
    private static final Logger logger =
        UnobfuscatedLoggerFactory.getLogger(AllegionEngageWebServicePublisher.class,
            "z9.drivers.allegion.engage", "AllegionEngageWebServicePublisher");

    /**
     * Checked against both the license and the platform manager before run does anything else.
     */
    public static final DevPlatform PLATFORM = DevPlatform.ALLEGION_ENGAGE;
    /**
     * Used in start and stop log lines and as the tag in the executor's thread names.
     */
    public static final String NAME = "Allegion ENGAGE Web Service Publisher";
    /**
     * Given as the name of every WebServer created in run.
     */
    private static final String NAME_OF_PUBLISHED = "Allegion ENGAGE Web Service";

    /**
     * Filled in run in start order; stop walks it to stop each server.
     */
    private List<WebServer> webServers = new ArrayList<>();

    /**
     * Null until run loads it; run aborts if the lookup returns null.
     */
    private AllegionEngageWebServicePublisherConfig allegionEngageWebServicePublisherConfig;

    /**
     * Tracks communication state from the last request received for each controller.
     */
    private AllegionEngageServletCommStateTracker commStateTracker;

    /**
     * {@link AllegionEngageServlet}s created for the configured web servers.
     */
    private final List<AllegionEngageServlet> servlets = new ArrayList<>();

    /**
     * Set once by stop; read by a second stop call to return early and by join, which may run on
     * another thread, hence volatile.
     */
    private volatile boolean stopping = false;

    /**
     * Kept so healthCheck can inspect the executor's threads.
     */
    private TrackingThreadFactory executorThreadFactory;
    private ScheduledExecutorService executor;
    /**
     * Milliseconds; used by stop and by join when it is given 0.
     */
    static final int EXECUTOR_TERMINATE_TIMEOUT = 5000;

    public AllegionEngageWebServicePublisher() {
        super(logger);
    }

    @Override
    public void run(Z9DaemonGlobals _daemonGlobals, ThreadGroup _threadGroup) throws Exception {
        // Throws before any thread or server exists if the platform is not licensed or not
        // registered.
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM);
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM);

        long start = System.currentTimeMillis();
        logger.info(String.format("Starting %s", NAME));

        // Runs before any servlet exists, so an unsupported key length stops startup rather than
        // failing on the first request.
        AllegionEngageServletAuthorization.checkMaxAllowedKeyLength();
        logger.info("HMAC_ENABLED=true");
        if(AllegionEngageServlet.LOG_RAW_JSON_TO_FILES) {
            logger.info("LOG_RAW_JSON_TO_FILES=" + AllegionEngageServlet.LOG_RAW_JSON_TO_FILES);
        }

        // daemonGlobals and dbFacade are inherited fields; they must be set here because the
        // tracker and each servlet are built from them.
        daemonGlobals = _daemonGlobals;
        dbFacade = new DbFacade(logger, daemonGlobals);

        executorThreadFactory = new TrackingThreadFactory(_threadGroup, "<" + NAME + ">");
        // Created with a size argument of 1 and handed to the tracker and to every servlet, so
        // they all schedule work on the same executor.
        executor = Threads.newScheduledExecutorService(executorThreadFactory, 1);
        commStateTracker = new AllegionEngageServletCommStateTracker(executor, dbFacade, daemonGlobals.daemonConfig.getNodeConfig());
        // Started before any server runs, so it is already active when the first request arrives.
        commStateTracker.start();

        // Used only for the config lookup; the finally block closes it even when a later check
        // throws.
        Session session = dbFacade.openSession();
        try {

            allegionEngageWebServicePublisherConfig = Z9DaemonConfigIO.getDriverConfig(
                daemonGlobals.daemonConfig, daemonGlobals.commandLine,
                dbFacade.getDbMgr().getObjectModel(), session, AllegionEngageWebServicePublisherConfig.class);
            if(allegionEngageWebServicePublisherConfig  == null)
                throw new NullPointerException("No AllegionEngageWebServicePublisherConfig");

            // make sure we don't have port conflicts with the web app
            List<Integer> conflictingPorts = findPortsUsedByWebApp(daemonGlobals.daemonConfig.getWebAppConfig(),
                allegionEngageWebServicePublisherConfig.getWebServerConfigs());
            // Example: the web app enabled on 443 and an enabled ENGAGE config on 443 gives
            // "Port(s) [443] also used by the web app" and nothing is started.
            if(!conflictingPorts.isEmpty())
                throw new IllegalStateException(String.format("Port(s) %s also used by the web app", conflictingPorts));

            // A null setting counts as false; only an explicit true allows plain HTTP.
            boolean allowNonHttpsRequests = NullSafe.equals(
                allegionEngageWebServicePublisherConfig.getAllowNonHttpsRequests(), true);

            // host to obtain the root CA from instead of the local SSL keystore
            String obtainCertFromHostAddress = allegionEngageWebServicePublisherConfig.getObtainCertFromHostAddress();

            // optional override of the rootca.der folder
            String rootCaDerFolderOverride = allegionEngageWebServicePublisherConfig.getRootCaDerFolder();
            // A blank or null override leaves the servlet's default folder in place.
            if(!NullSafe.isNullOrBlank(rootCaDerFolderOverride))
                AllegionEngageServlet.setRootCaDerFolder(new File(rootCaDerFolderOverride));

            // Only a warning; when a remote cert host is set the message is not logged at all.
            if(allowNonHttpsRequests && NullSafe.isNullOrBlank(obtainCertFromHostAddress))
                logger.warn("ALLOWING REQUESTS OVER INSECURE HTTP");

            // The count includes disabled configs and configs with invalid ports.
            logger.info(String.format("%d %s",
                allegionEngageWebServicePublisherConfig.getWebServerConfigs().size(),
                "AllegionEngageWebServicePublisherConfig"));

            // leverage this config's keystore for CA cert distribution
            logger.info("AllegionEngage root CA DER folder: " + AllegionEngageServlet.getRootCaDerFolder().getPath());

            // First config that is not explicitly disabled (null counts as enabled), has a
            // positive port and uses HTTPS; its keystore is the CA source only when no remote host
            // is configured.
            WebServerConfig firstHttpsWebServerConfig = null;
            for(WebServerConfig webServerConfig : allegionEngageWebServicePublisherConfig.getWebServerConfigs()) {
                if(!NullSafe.equals(webServerConfig.getEnabled(), false)
                    && webServerConfig.getListenPort() > 0 && webServerConfig.isUseHttps()) {
                    firstHttpsWebServerConfig = webServerConfig;
                    break;
                }
            }

            // also treat gateway's WebSocket connection keystore as being in the AllegionEngage CA trust chain
            AllegionEngageWebSocketDriverConfig wsockConfig = daemonGlobals.daemonConfig.getAllegionEngageWebSocketDriverConfig();
            // Registered only when both a keystore path and a hostname are set; a fixed default
            // password is used when none is configured.
            if(wsockConfig != null && !NullSafe.isNullOrBlank(wsockConfig.getKeystorePath()) && !NullSafe.isNullOrBlank(wsockConfig.getHostname())) {
                KeystoreConfig wsockKeystoreConfig = new KeystoreConfig();
                wsockKeystoreConfig.setKeystore(wsockConfig.getKeystorePath());
                wsockKeystoreConfig.setKeystorePassword(wsockConfig.getKeystorePassword() != null ? wsockConfig.getKeystorePassword() : "changeit");
                AllegionEngageCertificateBootstrap.registerAdditionalKeystore(wsockKeystoreConfig, wsockConfig.getHostname());
            }

            // A remote host takes precedence over the local keystore and is always contacted on
            // port 443; with neither present, ensureInitialized is not called here.
            if(!NullSafe.isNullOrBlank(obtainCertFromHostAddress)) {
                // obtain the root CA certificate from the remote host
                logger.info("Will obtain root CA certificate from: " + obtainCertFromHostAddress);
                AllegionEngageCertificateBootstrap.ensureInitialized(
                    AllegionEngageServlet.getRootCaDerFolder(), AllegionEngageServlet.ROOT_CA_DER,
                    null, obtainCertFromHostAddress, 443);
            }
            else if(firstHttpsWebServerConfig != null) {
                // no remote host, fall back on using the HTTPS WebServer keystore
                AllegionEngageCertificateBootstrap.ensureInitialized(
                    AllegionEngageServlet.getRootCaDerFolder(), AllegionEngageServlet.ROOT_CA_DER,
                    firstHttpsWebServerConfig.getKeystoreConfig(), null, null);
            }

            // configure and start up each WebServerConfig
            for(WebServerConfig webServerConfig : allegionEngageWebServicePublisherConfig.getWebServerConfigs()) {
                // Only an explicit false disables a config; null means enabled.
                if(NullSafe.equals(webServerConfig.getEnabled(), false))
                    continue;

                // A non-positive port is logged and skipped rather than failing startup.
                if(webServerConfig.getListenPort() <= 0) {
                    logger.info("Invalid port, skipping: " + webServerConfig.getListenPort());
                    continue;
                }

                // tie together servlet holder, path, and roles
                List<ServletTuple> servletTuples = new ArrayList<>();

                // One servlet instance per server config, shared by all of that server's paths.
                AllegionEngageServlet servlet = new AllegionEngageServlet(daemonGlobals, webServerConfig,
                    executor, commStateTracker, _threadGroup);

                // create a ServletHolder and register paths
                for(String method : AllegionEngageServlet.methodNames()) {
                    if(logger.isDebugEnabled())
                        logger.debug(String.format("Registering AllegionEngageServlet method: %s", method));

                    // add a servlet holder for each method;
                    String path = method.startsWith("/") ? method : String.format("/%s/%s", AllegionEngageServlet.PATH, method);

                    // Reset for every method so an alternate never carries over from the previous
                    // one.
                    String alternatePath = null;
                    // a path with a trailing slash gets a wildcard,
                    // otherwise the trailing-slash variant is registered as well
                    if(path.endsWith("/"))
                        path = path + "*";
                    else
                        alternatePath = path + "/";

                    // Each path gets its own ServletHolder around the same servlet, and both
                    // variants carry the same ROLES.
                    servletTuples.add(new ServletTuple(
                        new ServletHolder(servlet), path, AllegionEngageServlet.ROLES));

                    if(alternatePath != null)
                        servletTuples.add(new ServletTuple(
                            new ServletHolder(servlet), alternatePath, AllegionEngageServlet.ROLES));
                }

                servlets.add(servlet);

                // This subclass captures this iteration's servletTuples, so each server's
                // constraint mappings cover only its own paths.
                WebServer webServer = new WebServer(NAME_OF_PUBLISHED, logger, webServerConfig.logPrefix()) {
                    @Override
                    protected boolean isBrowserFacing() {
                        return false;
                    }

                    @Override
                    protected LoginService createLoginService(String realm, WebServerConfig webServerConfig) {
                        boolean useCache = true;
                        // First link of the login chain, built from the config's realm properties
                        // with caching on.
                        NoDbLoginService noDbLoginService = new NoDbLoginService(
                            realm, webServerConfig.getRealmProperties(), daemonGlobals, useCache);

                        // When RestrictAppPrivRoles is true, the configured roles are passed, or
                        // an empty set when none are configured; otherwise null is passed.
                        Set<AppPrivRole> restrictToAppPrivRoles = NullSafe.equals(webServerConfig.getRestrictAppPrivRoles(), true)
                            ? (webServerConfig.getAppPrivRoles() != null ? webServerConfig.getAppPrivRoles() : new HashSet<>())
                            : null;
                        // Chains the realm-properties, web app and LDAP login services in that
                        // order.
                        return new ChainedLoginService(realm
                            , noDbLoginService
                            , new WebAppLoginService(realm, webServerConfig.logPrefix(),
                            daemonGlobals, true, restrictToAppPrivRoles)
                            , new LdapLoginService(realm, daemonGlobals, true));
                    }

                    @Override
                    protected ConstraintSecurityHandler createConstraintSecurityHandler(
                        String realm, WebServerConfig webServerConfig) {

                        if(logger.isDebugEnabled()) {
                            logger.debug("Realm properties: " + webServerConfig.getRealmProperties());
                            logger.debug("Realm: " + realm);
                            for(String role : webServerConfig.getRoles())
                                logger.debug("Role: " + role);
                        }

                        // With authorization off no security handler is returned and no constraint
                        // mappings are built.
                        if(!webServerConfig.isUseAuthorization())
                            return null;

                        // manually inject constraint mappings for each servlet
                        List<ConstraintMapping> constraintMappings = new ArrayList<>();
                        // One mapping per tuple, so both the plain and trailing-slash variant of
                        // each path get the same roles.
                        for(ServletTuple servletTuple : servletTuples) {
                            String[] roles = new String[servletTuple.appPrivRoles.size()];
                            int i = 0;
                            // Role names are each AppPrivRole's toString() in lower case.
                            for(AppPrivRole appPrivRole : servletTuple.appPrivRoles)
                                roles[i++] = appPrivRole.toString().toLowerCase();

                            Constraint constraint = Constraint.from(roles);
                            ConstraintMapping constraintMapping = new ConstraintMapping();
                            constraintMapping.setConstraint(constraint);
                            constraintMapping.setPathSpec(servletTuple.path);
                            constraintMappings.add(constraintMapping);
                        }

                        ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
                        securityHandler.setRealmName(realm);
                        // Builds a new login service through the overridden createLoginService
                        // above.
                        LoginService loginService = createLoginService(realm, webServerConfig);
                        securityHandler.setLoginService(loginService);
                        securityHandler.setConstraintMappings(constraintMappings.toArray(new ConstraintMapping[constraintMappings.size()]));

                        return securityHandler;
                    }
                };

                // Only a warning; the server is still created and started.
                if(webServerConfig.isUseHttps() && !NullSafe.isNullOrBlank(obtainCertFromHostAddress))
                    logger.warn("obtainCertFromHostAddress conflicts with HTTPS being enabled, skipping cert generation");

                // Must come before getContext, which depends on the context this call sets up.
                webServer.createServer(webServerConfig, _threadGroup);

                // servlet holders are added after webServer.createServer(), which sets up the context
                ServletContextHandler context = webServer.getContext();
                for(ServletTuple servletTuple : servletTuples)
                    context.addServlet(servletTuple.servletHolder, servletTuple.path);

                // Added before run so stop can still reach this server if run throws.
                webServers.add(webServer);
                webServer.run();
            }

        }
        finally {
            // Runs even when startup throws partway through.
            dbFacade.closeSession(session);
        }

        logger.info(String.format("Started %s in %s", NAME, Logging.formatElapsedTime(start)));
    }

    /**
     * Ties together a servlet holder with its servlet path and allowed user roles.
     * Used above to build the constraint mappings for each servlet path.
     */
    private static class ServletTuple {
        /**
         * Shares the servlet instance with the other holders made for the same server.
         */
        public final ServletHolder servletHolder;
        public final String path;
        /**
         * Lower-cased into the constraint's role names when mappings are built.
         */
        public final Set<AppPrivRole> appPrivRoles;

        /**
         * Stores the three values as given.
         */
        public ServletTuple(ServletHolder servletHolder, String path, Set<AppPrivRole> appPrivRoles) {
            this.servletHolder = servletHolder;
            this.path = path;
            this.appPrivRoles = appPrivRoles;
        }
    }

    /**
     * Logs and ignores the request; no action reaches the device.
     */
    @Override
    protected void doorModeChange(@NonNull SessionHolder sessionHolder, @NonNull Dev dev,
                                  @NonNull DoorModeDevActionParams doorModeDevActionParams) throws Exception {

        logger.info(Logging.logPrefix(dev) + "doorModeChange: ignored, not supported by " + NAME);
    }


    /**
     * Only logs; no resync is done.
     */
    @Override
    protected void controllerResync_singleDev(@NonNull SessionHolder sessionHolder, Controller controller) throws Exception {
        // not supported by this driver

        logger.info(Logging.logPrefix(controller) + "controllerResync_singleDev: no-op for "
            + Logging.toRefString(controller));
    }

    @Override
    public void stop() {
        // A second call returns at once, so the tracker, executor and servers are shut down once.
        if(stopping)
            return;

        stopping = true;
        long start = System.currentTimeMillis();
        logger.info(String.format("Stopping %s...", NAME));

        // Null when run failed before creating it.
        if(commStateTracker != null) {
            commStateTracker.stop();
        }

        try {
            if (executor != null) {
                logger.info("Shutting down executor");
                // shutdownNow interrupts running tasks and drops queued ones; the wait is capped
                // at 5000 ms, after which only a warning is logged.
                executor.shutdownNow();
                executor.awaitTermination(EXECUTOR_TERMINATE_TIMEOUT, TimeUnit.MILLISECONDS);
                if (!executor.isTerminated())
                    logger.warn(String.format("Executor did not close in %s millis.", EXECUTOR_TERMINATE_TIMEOUT));
            }

        }
        catch (Exception e) {
            // A failure here, such as an interrupted wait, is logged so the web servers below are
            // still stopped.
            logger.warn(e, e);
            // and carry on...
        }

        // Each server is stopped in its own try, so one failure does not leave the rest running.
        for(WebServer webServer : webServers) {
            try {
                if(webServer != null)
                    webServer.stop();
            }
            catch(Exception e) {
                logger.error(e, e);
                // continue shutting down the rest
            }
        }

        logger.info(String.format("Stopped %s in %s.", NAME, Logging.formatElapsedTime(start)));
    }

    @Override
    public void join(int millis) throws InterruptedException {
        // join only makes sense once stop has started shutting the executor down.
        if(!stopping)
            throw new IllegalStateException("Not stopping");

        // 0 is mapped to the 5000 ms default instead of an unbounded wait.
        if(executor != null)
            executor.awaitTermination(millis == 0 ? EXECUTOR_TERMINATE_TIMEOUT : millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns each conflicting port once, in the order of the ENGAGE configs, and an empty list
     * when the web app is not run or either config list is null. Example: web app enabled on 80
     * and 443, ENGAGE configs on 443, 443 and 8443 gives [443]. ENGAGE ports are not checked for
     * being positive, but the web app set only holds positive ports, so they never match.
     */
    static List<Integer> findPortsUsedByWebApp(WebAppConfig webAppConfig, List<WebServerConfig> allegionEngageWebServerConfigs) {
        List<Integer> conflictingPorts = new ArrayList<>();

        if(webAppConfig == null
            || !webAppConfig.isRun()
            || webAppConfig.getWebServerConfigs() == null
            || allegionEngageWebServerConfigs == null) {

            return conflictingPorts;
        }

        Set<Integer> webAppPorts = new HashSet<>();
        for(WebServerConfig webServerConfig : webAppConfig.getWebServerConfigs()) {
            // Disabled web app servers and non-positive ports are left out of the set.
            if(NullSafe.equals(webServerConfig.getEnabled(), false) || webServerConfig.getListenPort() <= 0)
                continue;
            webAppPorts.add(webServerConfig.getListenPort());
        }

        for(WebServerConfig webServerConfig : allegionEngageWebServerConfigs) {
            // Disabled ENGAGE configs are skipped; null Enabled counts as enabled.
            if(NullSafe.equals(webServerConfig.getEnabled(), false))
                continue;

            // The contains check keeps a port that appears in several ENGAGE configs from being
            // listed twice.
            if(webAppPorts.contains(webServerConfig.getListenPort())
                && !conflictingPorts.contains(webServerConfig.getListenPort()))
                conflictingPorts.add(webServerConfig.getListenPort());
        }

        return conflictingPorts;
    }

    /**
     * Runs the base check, then checks this driver's executor and its thread factory.
     */
    @Override
    public void healthCheck() throws Exception {
        super.healthCheck();
        healthCheck(executor, executorThreadFactory);
    }
}
