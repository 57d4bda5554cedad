// Stand-in for the Z9 platform's class: one Jetty 12 (ee10 servlet) listener, HTTP or HTTPS, as a WebServerConfig gives it.
package z9.webserver;

import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import z9.config.KeystoreConfig;
import z9.config.WebServerConfig;

public class WebServer {
    private final String name;
    private final Logger logger;
    private final String logPrefix;
    private Server server;
    private ServletContextHandler context;

    public WebServer(String name, Logger logger, String logPrefix) {
        this.name = name;
        this.logger = logger;
        this.logPrefix = logPrefix;
    }

    protected boolean isBrowserFacing() {
        return true;
    }

    protected LoginService createLoginService(String realm, WebServerConfig webServerConfig) {
        return null;
    }

    protected ConstraintSecurityHandler createConstraintSecurityHandler(String realm, WebServerConfig webServerConfig) {
        return null;
    }

    public void createServer(WebServerConfig config, ThreadGroup threadGroup) throws Exception {
        QueuedThreadPool threadPool = new QueuedThreadPool(200, 8, 60000, -1, null, threadGroup);
        threadPool.setName(name);
        server = new Server(threadPool);

        HttpConfiguration httpConfiguration = new HttpConfiguration();
        ServerConnector connector;
        if (config.isUseHttps()) {
            KeystoreConfig keystoreConfig = config.getKeystoreConfig();
            SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(keystoreConfig.getKeystore());
            sslContextFactory.setKeyStorePassword(keystoreConfig.getKeystorePassword());
            httpConfiguration.addCustomizer(new SecureRequestCustomizer(false));
            connector = new ServerConnector(server, sslContextFactory, new HttpConnectionFactory(httpConfiguration));
        } else {
            connector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
        }
        connector.setPort(config.getListenPort());
        server.addConnector(connector);

        context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        if (config.isUseAuthorization()) {
            ConstraintSecurityHandler securityHandler = createConstraintSecurityHandler(name, config);
            if (securityHandler != null) {
                context.setSecurityHandler(securityHandler);
            }
        }
        server.setHandler(context);
    }

    public ServletContextHandler getContext() {
        return context;
    }

    public void run() throws Exception {
        server.start();
        logger.info(logPrefix + name + " listening");
    }

    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }
}
