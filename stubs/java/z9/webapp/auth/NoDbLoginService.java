// Stand-in for the Z9 platform's class: web logins from a realm properties file (Jetty's "user: password, role..." lines), no database.
package z9.webapp.auth;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.util.resource.ResourceFactory;

import z9.daemon.Z9DaemonGlobals;

public class NoDbLoginService extends HashLoginService {
    /** no realm properties file: no users; the file is read when the service starts (useCache: it is not re-read) */
    public NoDbLoginService(String realm, String realmProperties, Z9DaemonGlobals daemonGlobals, boolean useCache) {
        super(realm);
        if (realmProperties == null) {
            setUserStore(new UserStore());
        } else {
            setConfig(ResourceFactory.root().newResource(realmProperties));
            setHotReload(!useCache);
        }
    }
}
