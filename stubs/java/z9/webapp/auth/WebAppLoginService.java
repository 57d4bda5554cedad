// Stand-in for the Z9 platform's class: web logins of the web app's users; this stand-in's database holds no web-app users, so its user store is empty and it refuses every login.
package z9.webapp.auth;

import java.util.Set;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;

import z9.daemon.Z9DaemonGlobals;
import z9.om.cred.priv.AppPrivRole;

public class WebAppLoginService extends HashLoginService {
    public WebAppLoginService(String realm, String logPrefix, Z9DaemonGlobals daemonGlobals, boolean useCache,
            Set<AppPrivRole> restrictToAppPrivRoles) {
        super(realm);
        setUserStore(new UserStore());
    }
}
